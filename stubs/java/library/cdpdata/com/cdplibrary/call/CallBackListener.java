// Stand-in for the CDP face check library (not served): the answer of a library call.
package library.cdpdata.com.cdplibrary.call;

public interface CallBackListener {
    void onSuccess(String res);

    void onFailure(String msg);
}
