package sts.drivers.common.commandbuffering;

import sts.drivers.cardholder.STSAPDU;
import sts.drivers.cardholder.STSResponseAPDU;

/**
 * Saves exchanges with a reader: a command that one of the predictors can answer is answered by
 * it; any other goes to the reader, and every predictor learns from the answer.
 */
public class STSCommandOptimizer {

    /**
     * What the optimiser uses to reach the reader
     */
    public interface APDUExchanger {
        public STSResponseAPDU exchangeAPDUUnoptimised(STSAPDU apdu, int timeout);
    }

    private final STSAPDUPredictor[] predictors;
    private final APDUExchanger exchanger;

    public STSCommandOptimizer(STSAPDUPredictor[] predictors, APDUExchanger exchanger) {
        this.predictors = predictors == null ? new STSAPDUPredictor[0] : predictors;
        this.exchanger = exchanger;
    }

    /**
     * Exchange a command; locks the exchanger, as the drivers' transport does, so both take one lock
     * @return the predicted or the reader's response
     */
    public STSResponseAPDU exchangeAPDU(STSAPDU apdu, int timeout) {
        synchronized (exchanger) {
            for (int i = 0; i < predictors.length; i++) {
                STSResponseAPDU predicted = predictors[i].predict(apdu);
                if (predicted != null) {return predicted;}
            }
            STSResponseAPDU response = exchanger.exchangeAPDUUnoptimised(apdu, timeout);
            for (int i = 0; i < predictors.length; i++) {
                predictors[i].observe(apdu, response);
            }
            return response;
        }
    }
}
