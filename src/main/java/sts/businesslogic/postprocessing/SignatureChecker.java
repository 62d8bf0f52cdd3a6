package sts.businesslogic.postprocessing;

import sts.applicationlogic.util.CVMResult;

/**
 * Decides whether a finished transaction must stop for the attendant to check the cardholder's
 * signature: the CVM performed asks for a signature and nobody has checked it yet.
 */
public class SignatureChecker {

    private CVMResult cvmResult;
    private boolean signatureChecked;

    public void setCVMResult(CVMResult cvmResult) {
        this.cvmResult = cvmResult;
    }

    public void setSignatureChecked() {
        signatureChecked = true;
    }

    public boolean isSignatureCheckRequired() {
        return !signatureChecked && cvmResult != null && cvmResult.isSignatureRequired();
    }
}
