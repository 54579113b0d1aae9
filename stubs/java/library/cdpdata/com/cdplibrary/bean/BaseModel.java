// Stand-in for the CDP face check library (not served): the envelope of an answer, {data, msg}.
package library.cdpdata.com.cdplibrary.bean;

public class BaseModel {
    public Object data;
    public String msg;
}
