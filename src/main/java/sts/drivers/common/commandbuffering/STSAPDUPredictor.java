package sts.drivers.common.commandbuffering;

import sts.drivers.cardholder.STSAPDU;
import sts.drivers.cardholder.STSResponseAPDU;

/**
 * A predictor of a command optimiser: it watches the exchanges with the reader and answers a
 * command itself when it knows the answer. Predictors are named in the registry
 * (SmartCardReaderOptimisers) and need a public no-argument constructor.
 */
public interface STSAPDUPredictor {

    /**
     * @return the response to the command without asking the reader, or null when the reader
     *      must be asked
     */
    public STSResponseAPDU predict(STSAPDU command);

    /**
     * Learn from a command the reader answered
     */
    public void observe(STSAPDU command, STSResponseAPDU response);
}
