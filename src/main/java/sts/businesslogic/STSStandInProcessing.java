package sts.businesslogic;

import java.util.Hashtable;

import sts.businesslogic.onlinestandin.PreAuthorisationOnlineStandin;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;

/**
 * Class STSStandInProcessing implements the POS platform specific parts of EMV
 * perform Stand-In transaction flow.
 * 
 * EMV support Stand-In which executes transaction flow when the Issuing Bank
 * systems are not available (Typically within an Acquirer Host). There are
 * three scenarios regarding Stand-In Processing that are identfied: a) Issuer
 * can be contacted by the acquirer and the acquirer sends a reply to the POS
 * terminal b) Issuer can be contacted, and the Issuer sends a reply directly to
 * the POS terminal c) Issuer cannot be contacted and the acquirer performs the
 * stand-in processing.
 * 
 * This Stand-In class handles case c)
 */

public class STSStandInProcessing implements STSEMVConstants, STSConstants {

	private static final String version = "STS Stand-In Processing 1.40 10/11/2008";

	// STS Defaults - enable certification
	private static final byte[] SACDEF = { (byte) 0xF8, 0x50, (byte) 0xA8,
			0x20, 0x00 };
	private static final long STANDINFLOORLIMITDEF = 0;
	private static final byte[] SACACTDEF = { 0x05, 0x30, 0x35 };
	private static final byte[] BLWACTDEF = { 0x01, 0x30, 0x30 };
	private static final byte[] ABVACTDEF = { 0x02, 0x30, 0x32 };

	/**
	 * This is a scratch holder reassigned by every lookup. Each read follows the assignment that
	 * set it.
	 */
	private STSBerTlv tlv;
	private byte[] sac;
	private byte[] tvr;
	private byte[] act;
	private byte[] actAbove;
	private byte[] actBelow;
	private long standInFloorLimit;
	private long amount;
	private long amountOther;
	private STSEMVTerminal terminal;

	// Stand-In Processing parent implementation. All STS flow class have a
	// reference
	// to STSEMVTerminal which provides access to all the tools and servces
	// provided by the Terminal.
	public void setParent(STSEMVTerminal terminal) {
		this.terminal = terminal;
	}
	public int getApproval(Hashtable iccData, Hashtable issuerData,
			Hashtable terminalData, int timeout)
			throws STSBusinessLogicException {

		// setParent must be called before either public method, because every step goes through
		// the terminal.
		if (this.terminal == null)
			throw new STSBusinessLogicException(
					"Stand-In Processor not initialised");

		// Check if pre-auth standin condition exists
		PreAuthorisationOnlineStandin preAuthStandin = new PreAuthorisationOnlineStandin(
				((STSTerminal) this.terminal).getLogging(), iccData,
				issuerData, terminalData);
		if (preAuthStandin.isStandingIn()) {
			// no need to connect, pre-auth standin is in effect
			preAuthStandin.execute();
			((STSTerminal) this.terminal).logging.log(this, 0,
					2, "Pre-authorisation stand-in result: "
							+ preAuthStandin.getAuthorisationResult());
			this.terminal.setSuppressReversal(true);
			return preAuthStandin.getAuthorisationResult();

		} else {
			// The flag is reset on every call so that a suppression from an earlier transaction
			// does not carry over to doReversal.
			this.terminal.setSuppressReversal(false);
		}

		// needs to call underlying card payment systems
		int aquirerResponse = ((STSTerminal) this.terminal).cardPaymentSystem
				.getApproval(iccData, issuerData, terminalData, timeout);

		// 9 - acquirer cannot be contacted; anything else is passed on
		if (aquirerResponse != 9)
			return aquirerResponse;

		// Acquirer cannot be contacted... check Application Stand In flag
		if (!this.terminal.selectedAid.isStandIn())
			return aquirerResponse;

		// Note flag for reversals
		this.terminal.setSuppressReversal(true);

		// init
		byte[] transactionType = null;

		// Get the Transaction Type from the Table (tag 9C)
		this.tlv = STSEMVRegistry.getBerTlv(
				((STSTerminal) this.terminal).terminalData, "9C");
		// Tag 9C is required. Its first byte selects the refund, cashback or other path and scopes
		// every configuration lookup.
		if (this.tlv == null)
			throw new STSBusinessLogicException(
					"problem getting transaction type");
		else {
			transactionType = this.tlv.getValue();
		}

		// The selected AID's dataset narrows every configuration lookup that follows.
		String terminalDataset = this.terminal.selectedAid.getDataset();

		// Get the SAC DEFAULT from the Terminal table (if available)
		if ((this.tlv = getTlvByTagDatasetTranstype(
				((STSTerminal) this.terminal).terminalData, "DF0C",
				terminalDataset, transactionType, false, "Looking up SAC[DF0C]")) == null) {
			// No DF0C was found under any key combination, so the built-in SAC applies.
			this.sac = SACDEF; // use certification defaults
		} else {
			this.sac = this.tlv.getValue();
		}
		((STSTerminal) this.terminal).logging.log(this, 0,
				2,
				"Starting Stand-In Processing with Stand-In Action Code:",
				this.sac);

		// read TVR - part of TRM
		boolean sacActionTriggered = false;
		this.tlv = STSEMVRegistry.getBerTlv(
				((STSTerminal) this.terminal).terminalData, "95");
		if (this.tlv == null)
			throw new STSBusinessLogicException("missing TVR");
		else {
			this.tvr = this.tlv.getValue();

			// Check if the SAC action code is triggered
			for (int i = 0; i < this.tvr.length; i++) {
				// Each TVR byte is ANDed with the SAC byte at the same position, so the SAC needs
				// at least as many bytes as the TVR. Any shared bit triggers: a TVR byte 0x80
				// against a SAC byte 0xF8 gives 0x80, which is non-zero.
				if ((this.tvr[i] & this.sac[i]) != 0) {
					// TVR and SAC grant to trigger the SAC action code
					((STSTerminal) this.terminal).logging.log(this,
							0, 2,
							"Stand-In Action triggered by TVR:", this.tvr);
					// Determine SAC action code
					// Get the SAC action code from the Terminal table
					if ((this.tlv = getTlvByTagDatasetTranstype(
							((STSTerminal) this.terminal).terminalData,
							"DF1C", terminalDataset, transactionType,
							false, "Looking up SAC Action [DF1C]")) == null) {
						this.act = SACACTDEF; // certification defaults
					} else
						this.act = this.tlv.getValue();
					sacActionTriggered = true;
					// Later bytes cannot change the outcome, so the scan stops at the first
					// trigger.
					break;
				}
			} // end of for loop (SAC action code, TVR grants triggering)

			// a triggered SAC action code is final - skip the floor limit checks
			if (!sacActionTriggered) {

			// Get secondary stand-in floor limit -- see if transaction must be
			// declined based on stand-in processing.
			if ((this.tlv = getTlvByTagDatasetTranstype(
					((STSTerminal) this.terminal).terminalData, "DF1B",
					terminalDataset, transactionType, false,
					"Looking up secondary floor Limit [DF1B]")) == null) {
				// With the default limit of 0, every non-negative amount takes the above branch.
				this.standInFloorLimit = STANDINFLOORLIMITDEF;
			} else {
				try {
					this.standInFloorLimit = this.tlv.getValueAsLong();
				} catch (STSBerTlvException e) {
					throw new STSBusinessLogicException(
							"problem processing secondary floor limit value"
									+ e.toString());
				}
			}

			// Determine action code based on transation amount related to
			// secondary stand-in floor limit
			((STSTerminal) this.terminal).logging.log(this, 0,
					2,
					"Continuing Stand-In Processing with secondary floor limit: "
							+ this.standInFloorLimit);

			// transaction amount
			this.tlv = STSEMVRegistry.getBerTlv(
					((STSTerminal) this.terminal).terminalData,
					"9F02");
			if (this.tlv == null)
				throw new STSBusinessLogicException(
						"missing transaction amount");
			else {
				try {
					this.amount = this.tlv.getValueAsLong();
				} catch (STSBerTlvException e) {
					throw new STSBusinessLogicException(
							"problem processing transaction amount value"
									+ e.toString());
				}

				// Cashback picks its own goods and cashback action codes further down, so the
				// shared above and below codes are only fetched for other types.
				if (transactionType[0] != ISO_CASHBACK[0]) {
					// The action code related to transaction amount compared
					// with
					// secondary stand-in floor limit is determined here - this
					// is for cases without cashback amount - handled seperately

					// Determine Above floor limit action

					// get above stand-in floor limit action
					if ((this.tlv = getTlvByTagDatasetTranstype(
							((STSTerminal) this.terminal).terminalData,
							"DF1E",
							terminalDataset,
							transactionType,
							false,
							"Looking up Above floor limit action code [DF1E]")) == null) {
						this.actAbove = ABVACTDEF; // use certification default
					} else {
						this.actAbove = this.tlv.getValue();
					}

					// determine below stand-int floor limit action code (Terminal value)
					if ((this.tlv = getTlvByTagDatasetTranstype(
							((STSTerminal) this.terminal).terminalData,
							"DF1D", terminalDataset,
							transactionType, false,
							"Looking up Below floor limit action code [DF1D]")) == null) {
						this.actBelow = BLWACTDEF; // certification defaults
					} else {
						this.actBelow = this.tlv.getValue();
					}
				}

				// Need to evaluate transaction type and amount to determine
				// action code

				if (transactionType[0] != ISO_REFUND[0]
						&& transactionType[0] != ISO_CASHBACK[0]) {
					// action not dependent on transaction type
					if (this.amount >= this.standInFloorLimit) {
						// The limit itself counts as above: with a limit of 5000 and an amount of
						// 5000 the above action code applies.
						this.act = this.actAbove;
						((STSTerminal) this.terminal).logging.log(this,
								0,
								2,
								"Stand-In Action above or equal to floor limit triggered by "
										+ "(transaction amount:" + this.amount
										+ " >= floorlimit:"
										+ this.standInFloorLimit + ")"
										+ " - Action code:", this.act);
					} else {
						this.act = this.actBelow;
						((STSTerminal) this.terminal).logging.log(this,
								0,
								2,
								"Stand-In Action below floor limit triggered by "
										+ "(transaction amount:" + this.amount
										+ " < floorlimit:"
										+ this.standInFloorLimit + ")"
										+ " - Action code:", this.act);
					}
				} else {
					// action dependent on either refund or cashback
					if (transactionType[0] == ISO_REFUND[0]) {
						// if refund and amount is above floor limit then change
						// action code to above (allow refunds as determined by
						// issuer data) otherwise treat as below
						if (this.amount >= this.standInFloorLimit) {
							// get above stand-in floor limit action
							if ((this.tlv = getTlvByTagDatasetTranstype(
									((STSTerminal) this.terminal).terminalData,
									"DF1E",
									terminalDataset,
									transactionType,
									true,
									"Looking up Above floor limit actin code"
											+ "  [DF1E] for REFUND transaction")) == null) {
								// none available, ignore so treat as if below
								this.act = this.actBelow;
								((STSTerminal) this.terminal).logging.log(this,
										0,
										2,
										"Stand-In Action for REFUND - Treat as "
												+ "below stand-in floor limit even though "
												+ "(transaction amount:"
												+ this.amount
												+ " >= floorlimit:"
												+ this.standInFloorLimit + ")"
												+ " - Action code:", this.act);
							} else {
								// use it specifically for refunds above floor
								// limit
								this.act = this.tlv.getValue();
								((STSTerminal) this.terminal).logging.log(this,
										0,
										2,
										"Stand-In Action for REFUND above "
												+ "or equal to floor limit triggered by "
												+ "(transaction amount:"
												+ this.amount
												+ " >= floorlimit:"
												+ this.standInFloorLimit + ")"
												+ " - Action code:", this.act);
							}
						} else {
							// use below combination for refund
							this.act = this.actBelow;
							((STSTerminal) this.terminal).logging.log(this,
									0,
									2,
									"Stand-In Action for REFUND below floor "
											+ "limit triggered by "
											+ "(transaction amount:"
											+ this.amount + " < floorlimit:"
											+ this.standInFloorLimit + ")"
											+ " - Action code:", this.act);
						}
					} else {

						if (transactionType[0] != ISO_CASHBACK[0]) {
							throw new STSBusinessLogicException(
									"problem - this transaction type has not been processed "
											+ STSPacking.fromPackedByte(
													transactionType, 0,
													transactionType.length));
						}

						// if cashback, need to determine best fit action code
						// by looking at the goods amount and the cashback
						// amount
						// against their thresholds
						long standInFloorLimitGoods = STANDINFLOORLIMITDEF;
						// This code comes from the transaction amount against the goods floor
						// limit. It is either the final code or one side of the comparison with
						// the cashback code.
						byte[] actionAmount;
						// Still use DF1B for secondary floor limit for goods
						// and services for cashback
						if ((this.tlv = getTlvByTagDatasetTranstype(
								((STSTerminal) this.terminal).terminalData,
								"DF1B", terminalDataset,
								ISO_GOODSnSERVICES, false,
								"Looking up Goods transaction secondary floor limit [DF1B]")) == null) {
							// No goods-typed limit was found, so with the default of 0 the amount
							// check below selects the above action for any non-negative amount.
							standInFloorLimitGoods = STANDINFLOORLIMITDEF;
						} else {
							try {
								standInFloorLimitGoods = this.tlv
										.getValueAsLong();
							} catch (STSBerTlvException e) {
								throw new STSBusinessLogicException(
										"problem processing Goods "
												+ "transaction secondary floor limit value"
												+ e.toString());
							}
						}

						// determine action code to be used for amount of
						// cashback

						if (this.amount >= standInFloorLimitGoods) {
							// get above stand-in floor limit action
							if ((this.tlv = getTlvByTagDatasetTranstype(
									((STSTerminal) this.terminal).terminalData,
									"DF1E",
									terminalDataset, ISO_GOODSnSERVICES, false,
									"Looking up above floor limit action code"
											+ " for Goods transaction [DF1E]")) == null) {
								// none available, ignore so use certification
								// default
								actionAmount = ABVACTDEF;
							} else {
								actionAmount = this.tlv.getValue();
							}
							((STSTerminal) this.terminal).logging.log(this,
									0,
									2,
									"Stand-In Action for CASHBACK, triggered by"
											+ " (transaction amount:"
											+ this.amount
											+ " >= goods floorlimit:"
											+ standInFloorLimitGoods + ")"
											+ " - Action code due to amount:",
									actionAmount);
						} else {
							// get below stand-in floor limit action
							if ((this.tlv = getTlvByTagDatasetTranstype(
									((STSTerminal) this.terminal).terminalData,
									"DF1D",
									terminalDataset, ISO_GOODSnSERVICES, false,
									"Looking up below floor limit action code "
											+ " for Goods transaction [DF1D]")) == null) {
								// none specific for terminal, ignore so use
								// certification default
								actionAmount = BLWACTDEF;
							} else {
								actionAmount = this.tlv.getValue();
							}
							((STSTerminal) this.terminal).logging.log(this,
									0,
									2,
									"Stand-In Action for CASHBACK, triggered "
											+ "by (transaction amount:"
											+ this.amount
											+ " < goods floorlimit:"
											+ standInFloorLimitGoods + ")"
											+ " - Action code due to amount:",
									actionAmount);
						}

						// deal with cashback action code
						// lookup cashback stand-in floor limit

						boolean hasCashbackLimit = false;
						// This lookup has mustMatchTxnType set, so a plain or dataset-only DF1B
						// never counts as a cashback limit. Without a cashback-typed entry the
						// goods action code covers the whole transaction and 9F03 is never read.
						long standInCashbackFloorLimit = 0;
						if ((this.tlv = getTlvByTagDatasetTranstype(
								((STSTerminal) this.terminal).terminalData,
								"DF1B", terminalDataset,
								ISO_CASHBACK, true,
								"Looking up Cashback floor limit [DF1B]")) == null) {
							((STSTerminal) this.terminal).logging.log(this,
									0, 2,
									"No stand-in cashback floor limit set");
						} else {
							try {
								standInCashbackFloorLimit = this.tlv
										.getValueAsLong();
								hasCashbackLimit = true;
								((STSTerminal) this.terminal).logging.log(this,
										0, 2,
										"Stand-in cashback floor limit set at :"
												+ standInCashbackFloorLimit);
							} catch (STSBerTlvException e) {
								throw new STSBusinessLogicException(
										"problem processing cashback floor limit value"
												+ e.toString());
							}
						}

						if (hasCashbackLimit) {

							// The cashback amount is required only once a cashback limit exists.
							this.tlv = STSEMVRegistry.getBerTlv(
									((STSTerminal) this.terminal).terminalData,
									"9F03");
							if (this.tlv == null)
								throw new STSBusinessLogicException(
										"missing cashback amount");
							else {
								try {
									this.amountOther = this.tlv
											.getValueAsLong();
								} catch (STSBerTlvException e) {
									throw new STSBusinessLogicException(
											"problem processing transaction cashback value"
													+ e.toString());
								}
							}

							byte[] actionCashback;
							// Equality counts as above, the same as for the goods amount.
							if (this.amountOther >= standInCashbackFloorLimit) {
								// get cashback above stand-in floor limit
								// action
								if ((this.tlv = getTlvByTagDatasetTranstype(
										((STSTerminal) this.terminal).terminalData,
										"DF1E",
										terminalDataset, ISO_CASHBACK, false,
										"Looking up above floor limit "
												+ "action code for Cashback "
												+ "transaction " + "[DF1E]")) == null) {
									// none available, ignore so use
									// certification default
									actionCashback = ABVACTDEF;
								} else {
									actionCashback = this.tlv.getValue();
								}
								((STSTerminal) this.terminal).logging.log(this,
										0,
										2,
										"Stand-In Action for CASHBACK, triggered"
												+ " by (cashback amount:"
												+ this.amountOther
												+ " >= cashback floorlimit:"
												+ standInCashbackFloorLimit
												+ ")"
												+ " - Action code due to cashback:",
										actionCashback);
							} else {
								// used specific below cashback floor limit
								// action code
								if ((this.tlv = getTlvByTagDatasetTranstype(
										((STSTerminal) this.terminal).terminalData,
										"DF1D",
										terminalDataset, ISO_CASHBACK, false,
										"Looking up BLW_ACT for"
												+ " Cashback Txn[DF1D]")) == null) {
									// none available, ignore so use
									// certification default
									actionCashback = BLWACTDEF;
								} else {
									actionCashback = this.tlv.getValue();
								}
								((STSTerminal) this.terminal).logging.log(this,
										0,
										2,
										"Stand-In Action for CASHBACK, triggered"
												+ " by (cashback amount:"
												+ this.amountOther
												+ " < cashback floorlimit:"
												+ standInCashbackFloorLimit
												+ ")"
												+ " - Action code due to cashback :",
										actionCashback);
							}

							// pick the more rigorous of the two action codes
							int actionAmountByte1 = actionAmount[0]; // extract
							// initial
							// byte
							int actionCashbackByte1 = actionCashback[0]; // extract
							// initial
							// byte

							if (actionAmountByte1 == 9) {
								// 9 ranks as 0
								actionAmountByte1 = 0;
							}
							// Rigour is decided by the first byte alone. 9 is moved to the bottom
							// of the scale so any other code beats it: with amount code 9 and
							// cashback code 1 the comparison is 0 against 1 and the cashback code
							// wins. Java bytes are signed, so a first byte of 0x80 or above ranks
							// below 0.
							if (actionCashbackByte1 == 9) {
								// 9 ranks as 0
								actionCashbackByte1 = 0;
							}
							// element with a higher value is more rigorous
							if (actionAmountByte1 > actionCashbackByte1) {
								// A higher first byte counts as more rigorous. On a tie the goods
								// action code is kept.
								this.act = actionAmount;
								((STSTerminal) this.terminal).logging.log(this,
										0,
										2,
										"Stand-In Action for CASHBACK (action "
												+ "due to amount:"
												+ actionAmountByte1
												+ " more rigorous than action "
												+ "due to cashback:"
												+ actionCashbackByte1
												+ ") - Selected goods action"
												+ " code: ", this.act);
							} else if (actionAmountByte1 == actionCashbackByte1) {
								// either one is ok as action code - use
								// amount[0]
								this.act = actionAmount;
								((STSTerminal) this.terminal).logging.log(this,
										0,
										2,
										"Stand-In Action for CASHBACK (action "
												+ "due to amount:"
												+ actionAmountByte1
												+ " equals action "
												+ "due to cashback:"
												+ actionCashbackByte1
												+ ") - Selected goods action"
												+ " code: ", this.act);
							} else {
								this.act = actionCashback;
								((STSTerminal) this.terminal).logging.log(this,
										0,
										2,
										"Stand-In Action for CASHBACK (action "
												+ "due to cashback:"
												+ actionCashbackByte1
												+ " more rigorous than action "
												+ "due to amount:"
												+ actionAmountByte1
												+ ") - Selected cashback"
												+ " action code: ", this.act);
							}

						} else {
							// no cashback limit, use goods action code for
							// cashback as well
							this.act = actionAmount; // use the one chosen for
							// amount
						}
					}
				}
			}
			}
		}

		// Insert the Authorisation Response Code (Tag 8A) into the issuer host
		// data

		// create the authorisation result
		try {
			this.tlv = new STSBerTlv("8A", 2,
					this.act, 1);
		} catch (STSBerTlvException e) {
			throw new STSBusinessLogicException(
					"problem creating Authorisation Response Code: "
							+ e.toString());
		}
		issuerData.remove("8A");
		if (this.tlv != null)
			issuerData.put("8A", this.tlv);
		// The caller receives only the first byte of the action code, the same byte ranked in the
		// cashback comparison.
		return this.act[0];

	}

	/*
	 * implement reversal
	 */
	public int doReversal(Hashtable iccData, Hashtable issuerData,
			Hashtable terminalData, int timeout)
			throws STSBusinessLogicException {

		if (this.terminal == null)
			throw new STSBusinessLogicException(
					"Stand-In Processor not initialised");

		// pass on to the underlying system unless stand-in suppressed the
		// reversal
		if (!this.terminal.isSuppressReversal())
			return ((STSTerminal) this.terminal).cardPaymentSystem.doReversal(
					iccData, issuerData, terminalData, timeout);
		((STSTerminal) this.terminal).logging.log(this, 0,
				2, "Stand-In Processor suppressed reversal");
		// A suppressed reversal sends nothing and returns the fixed value 1.
		return 1;
	}

	/**
	 * Private utility method to find a Tag by looking up a hashtable across a
	 * tag, dataset and transaction type combo.
	 * 
	 * @param table
	 *            of tlv's where the search is to take place
	 * @param tag
	 *            tag to look up
	 * @param dataset
	 *            dataset that defines a subset
	 * @param transType
	 *            transaction type value; only its first byte is used
	 * @param mustMatchTxnType
	 *            if true, the search fails when nothing matches with the
	 *            transaction type
	 * @param message
	 *            a meaningful message corresponding to the search operation
	 * @return eventual STSBerTlv object [null if no match]
	 * 
	 *         Note: search will look successively by matching on:
	 *         Tag.Dataset.Transtype Tag.Transtype Tag.Dataset Tag
	 */
	private STSBerTlv getTlvByTagDatasetTranstype(Hashtable table, String tag,
			String dataset, byte[] transType, boolean mustMatchTxnType,
			String message) {

		STSBerTlv returnTlv = null;
		// Only the first byte of transType forms the key suffix, wrapped in brackets, giving keys
		// such as tag.dataset.[xx]. String concatenation never yields null, so the later checks on
		// transTypeStr always pass.
		String transTypeStr = "[" + STSPacking.fromPackedByte(transType, 0, 1)
				+ "]";
		// A null dataset skips the two dataset-qualified keys.
		if (transTypeStr != null && dataset != null) {
			// first check if we have a match on Tag Dataset Transaction type
			// (<tag>.<dataset>.<transType>)
			returnTlv = STSEMVRegistry.getBerTlv(table, tag + "." + dataset
					+ "." + transTypeStr);
			if (returnTlv != null) {
				((STSTerminal) this.terminal).logging.log(this,
						0, 2, message
								+ " - Matched on Tag, Dataset and "
								+ "Transaction type - (" + tag + "." + dataset
								+ "." + transTypeStr + ") ",
						returnTlv.getValue());
			}
		}
		if (returnTlv == null && transTypeStr != null) {
			// No match, so check if we have a match on Tag  transaction type
			returnTlv = STSEMVRegistry.getBerTlv(table, tag + "." + transTypeStr); // <tag>.<transtype> combination
			if (returnTlv != null) {
				((STSTerminal) this.terminal).logging.log(this,
						0, 2, message
								+ " - Matched on Tag and Transaction Type  - ("
								+ tag + "." + transTypeStr + ") ",
						returnTlv.getValue());
			}
		}
		// With mustMatchTxnType set, only keys that carry the transaction type may match. The
		// dataset-only and bare-tag fallbacks are skipped and null is returned.
		if (mustMatchTxnType && returnTlv == null)
			return null;
		if (returnTlv == null && dataset != null) {
			// No match, hence check if we have a tag and dataset match
			// (<tag>.<dataset>)
			returnTlv = STSEMVRegistry.getBerTlv(table, tag + "." + dataset);
			if (returnTlv != null) {
				((STSTerminal) this.terminal).logging.log(this,
						0, 2, message
								+ " - Matched on Tag and Dataset  - (" + tag
								+ "." + dataset + ") ", returnTlv.getValue());
			}
		}
		if (returnTlv == null) {
			returnTlv = STSEMVRegistry.getBerTlv(table, tag);
			if (returnTlv != null) {
				((STSTerminal) this.terminal).logging.log(this,
						0, 2, message
								+ " Matched on Tag - (" + tag + ") ", returnTlv
								.getValue());
			}
		}
		// This only logs the miss. Each caller applies its own fallback when null comes back.
		if (returnTlv == null) {
			((STSTerminal) this.terminal).logging.log(this, 0,
					2, message + " - No Match for (Tag:" + tag
							+ " Dataset:" + dataset + " TranType:"
							+ transTypeStr + ")");
		}

		return returnTlv;
	}

}
