// Stand-in for the CDP face check library (not served): the products a membership may use, as answered by init.
package library.cdpdata.com.cdplibrary.bean;

import java.util.List;

public class CheckUserModel {
    public List<String> interfaceProductOne;
    public List<String> interfaceProductTwo;
}
