/*
 * Keeps an inverter reading whose values are already formatted text, and getData copies them
 * unchanged into a JSONObject. The defaults follow the display precision, so an unset reading
 * exports zeros rather than blanks.
 */
package app.solar.ess.local;

import org.json.JSONException;
import org.json.JSONObject;

public class RenacData {
    public String updatetime;
    /**
     * Starts empty, so getData returns only an empty sn until this is set.
     */
    public String sn="";
    public String stemp="0.00";
    public String pv1cur="0.00";
    public String pv2cur="0.00";
    public String pv3cur="0.00";
    public String pv1vol="0.00";
    public String pv2vol="0.00";
    public String pv3vol="0.00";
    public String pv1power="0";
    public String pv2power="0";
    public String pv3power="0";
    public String rcur="0.00";
    public String rvol="0.00";
    public String rfre="0.00";
    public String scur="0.00";
    public String svol="0.00";
    public String sfre="0.00";
    public String tcur="0.00";
    public String tvol="0.00";
    public String tfre="0.00";
    public String rpower="0";
    public String spower="0";
    public String tpower="0";
    public String sumenergy="0.0";
    public String sumhours="0";
    public String acpower="0.00";
    public String status="0";
    public String daypower="0.0";
    public String inputpower="0";
    public String pvnum="2";
    public String pv4vol="0.0";
    public String pv4cur="0.0";
    public String pv4power="0.0";
    /**
     * fireware and updatetime have no default, and while they are null org.json leaves their keys
     * out.
     */
    public String fireware;
    public String devname="";
    public String fac="";
    public String istyle="";
    public String error="";
    public String errorremark="";

    /**
     * Package-private, so only classes in this package can create instances.
     */
    RenacData()
    {
    }

    /**
     * Several keys differ from their field names: updatetime goes out as stime, sumhours as
     * totalhours and daypower as dayenergy.
     */
    public JSONObject getData()
    {
        JSONObject jsonObject=new JSONObject();
        try {

            if(sn.isEmpty()) {
                jsonObject.put("sn", "");
                return jsonObject;
            }
            jsonObject.put("sn",sn);
            jsonObject.put("stime",updatetime);
            jsonObject.put("status",status);
            jsonObject.put("stemp",stemp);
            jsonObject.put("sumenergy",sumenergy);
            jsonObject.put("acpower",acpower);
            jsonObject.put("inputpower",inputpower);
            jsonObject.put("totalhours",sumhours);
            jsonObject.put("dayenergy",daypower);
            jsonObject.put("pv1cur",pv1cur);
            jsonObject.put("pv2cur",pv2cur);
            jsonObject.put("pv3cur",pv3cur);
            jsonObject.put("pv4cur",pv4cur);
            jsonObject.put("pv1vol",pv1vol);
            jsonObject.put("pv2vol",pv2vol);
            jsonObject.put("pv3vol",pv3vol);
            // pv4 defaults differ from pv1 to pv3, with one decimal instead of two for voltage and
            // current, and those strings are exported exactly as stored.
            jsonObject.put("pv4vol",pv4vol);

            jsonObject.put("pv1power",pv1power);
            jsonObject.put("pv2power",pv2power);
            jsonObject.put("pv3power",pv3power);
            jsonObject.put("pv4power",pv4power);

            jsonObject.put("rcur",rcur);
            jsonObject.put("rvol",rvol);
            jsonObject.put("rfre",rfre);

            jsonObject.put("scur",scur);
            jsonObject.put("svol",svol);
            jsonObject.put("sfre",sfre);

            jsonObject.put("tcur",tcur);
            jsonObject.put("tvol",tvol);
            jsonObject.put("tfre",tfre);

            // pvnum is passed through as given. All four pv groups are exported whatever its
            // value.
            jsonObject.put("pvnum",pvnum);
            jsonObject.put("error",error);
            jsonObject.put("errorremark",errorremark);

            jsonObject.put("fac",fac);
            jsonObject.put("devname",devname);
            jsonObject.put("fireware",fireware);

        } catch (JSONException ex) {
        }
        // A swallowed JSONException leaves only the keys added before the failure.
        return jsonObject;
    }
}
