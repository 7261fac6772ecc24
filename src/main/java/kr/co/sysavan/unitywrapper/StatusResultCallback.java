/*
 * Immutable holder for one integer status, created only through the package-private result
 * factory.
 */
package kr.co.sysavan.unitywrapper;

public class StatusResultCallback {

    public final int status;

    private StatusResultCallback(int status)
    {
        this.status = status;
    }

    static StatusResultCallback result(int status)
    {
        return new StatusResultCallback(status);
    }
}
