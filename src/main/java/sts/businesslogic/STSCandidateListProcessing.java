package sts.businesslogic;

import java.util.StringTokenizer;
import java.util.Vector;

import sts.common.STSAid;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;

public class STSCandidateListProcessing 
	implements STSEMVConstants, STSConstants
{
	private static final String version = "STS Candidate List Processing 1.00 03/08/2004";
	private STSEMVTerminal terminal;
	
	public void setParent(STSEMVTerminal terminal)
	{
		this.terminal = terminal;
	}

	/**
	 * Removes AIDs from the candidate list if another AID is found to be in the list.
	 * Used to filter AIDs according to proprietary rules.
	 */
	public void doRemoveIfAidPresent(Vector candidateList) throws STSBusinessLogicException
	{
		if (terminal == null)
			throw new STSBusinessLogicException("Candidate List Processing not initiated");
		// Entries are handled in list order and removals take effect at once, so the outcome
		// depends on order. If A's list names B and B's names A, only the earlier one is removed.
		for (int i = 0; i < candidateList.size(); i++)
		{
			STSAid currentAid = (STSAid) candidateList.elementAt(i);
			if (isRemoveListAidInCandList(currentAid, currentAid.getRemoveIfAidPresent(), candidateList)) 
			{
				((STSTerminal) terminal).logging.log(this, 0, 2, "Removing "+currentAid.getAidString()+" from candidatelist");
				// We don't want to select the current AID (candidate) as it matched an AID in
				// candidate Aids removeIfPresent list.
				candidateList.removeElement(currentAid);
				// removeElement shifts later entries down, and stepping back keeps the next one
				// from being skipped.
				i--;
			}
		}
	}	

	/**
	 * Checks the <code>removeList</code> of an AID to see if any of the AIDs in the list match
	 * any of the values in the <code>removeList</code>. 
	 * Entries of the form <code>aid:value</code> only apply when <code>aid</code> is the current
	 * AID; values starting with <code>P_</code> or <code>p_</code> are matched as prefixes.
	 * @return <code>true</code> if any of the AIDs in the candidate list matches a value
	 * in the removeList.
	 */
	private boolean isRemoveListAidInCandList(STSAid currentAid, String removeList, Vector candidateList)
	{
		// Rules are comma-separated and trimmed, and an empty list matches nothing. For example,
		// "P_A000" matches any candidate starting with "A000", and "X:Y" applies only when the
		// current AID is exactly X.
		StringTokenizer st = new StringTokenizer(removeList, ",");
		while (st.hasMoreTokens()) 
		{
			String rule = st.nextToken().trim();
			for (int i = 0; i < candidateList.size(); i++)
			{
				STSAid temp = (STSAid) candidateList.elementAt(i);
				if (temp == currentAid) continue;
				// match is reset from rule for each candidate because the colon and prefix parts
				// are stripped from it below.
				String match = rule;

				// Check if we have other params than just the aid
				int indexOfColon = match.indexOf(':');
				String currentMatch = "";
				if (indexOfColon != -1) {
					currentMatch = match.substring(0, indexOfColon);
					match = match.substring(indexOfColon+1, match.length());
					// Only apply rule if it applies to the currentAid's aid
					if (!currentAid.getAidString().equals(currentMatch)) 
					{
						// This leaves only the candidate loop, so the next rule is still checked.
						break;
					}
					((STSTerminal) terminal).logging.log(this, 0, 2, "Applying rule "+currentMatch+":"+match);
				}
				
				if (match.startsWith("P_") || match.startsWith("p_")) 
				{
					match = match.substring(2, match.length());
					
					if (temp.getAidString().startsWith(match)) 
					{
						((STSTerminal) terminal).logging.log(this, 0, 2, "Matched "+currentAid.getAidString()+" as it starts with "+temp.getAidString()+" which is in list .removeIfAidPresent="+removeList);
						return true;
					}
					
				} 
				
				else if (temp.getAidString().equals(match)) 
				{
					((STSTerminal) terminal).logging.log(this, 0, 2, "Matched "+currentAid.getAidString()+" with "+temp.getAidString()+" which is in list .removeIfAidPresent="+removeList);
					return true;
				}
			}
		}
		return false;
	
	}

}
