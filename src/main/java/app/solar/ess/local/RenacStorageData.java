/*
 * Holds a storage inverter snapshot as text fields plus one integer switch, and getData copies
 * them into a JSONObject. Other code sets the fields, and none has a default, so each stays null
 * until assigned; a null field is then left out of the JSON. stostyle chooses between the base key
 * set alone and the base set plus the s/t and per-meter values. sn must be assigned before getData
 * is called.
 */
package app.solar.ess.local;

import org.json.JSONException;
import org.json.JSONObject;

public class RenacStorageData {
    /**
     * Has no initializer, and getData calls sn.isEmpty() first, so a null sn raises
     * NullPointerException, which the JSONException handler does not catch.
     */
    public String sn;
    public String updatetime;
    public String modulename;
    public String invs_ver;
    public String invm_ver;
    public String hmi_ver;
    public String bmsm_ver;
    public String bmss_ver;
    public String pro_ver;
    public String pv1cur;
    public String pv1vol;
    public String pv1power;
    public String pv2cur;
    public String pv2vol;
    public String pv2power;
    public String gridvol;
    public String gridfre;
    public String invcur;
    public String invpower;
    public String epsvol;
    public String epsfre;
    public String epscur;
    public String epspower;
    public String meterpower;
    public String loadpower;
    public String batteryvol;
    public String batterycur;
    public String batterypower;
    public String bmsvol;
    public String bmscur;
    public String bmstemp;
    public String inttemp;
    public String chargertemp;
    public String boosttemp;
    public String invtemp;
    public String soc;
    public String soh;
    public String batterystatus;
    public String invstate;
    public String cycletime;
    public String ahnum;
    public String bmsstate;
    public String alarm;
    public String meterstate;
    public String pvtotalenergy;
    public String chtotalenergy;
    public String dischtotalenergy;
    public String feedintotalenergy;
    public String consumtotalenergy;
    public String epstotalenergy;
    public String outputtotalenergy;
    public String loadtotalenergy;
    public String inputtotalenergy;
    public String pvtodayenergy;
    public String chtodayenergy;
    public String dischtodayenergy;
    public String feedintodayenergy;
    public String consumtodayenergy;
    public String epstodayenergy;
    public String outputtodayenergy;
    public String loadtodayenergy;
    public String inputtodayenergy;
    /**
     * Only the value 1 adds the extended keys in getData. The default 0, or any other value,
     * exports the base set alone.
     */
    public int   stostyle;
    /**
     * These s/t, meter2 and meter3 fields are read only when stostyle is 1; otherwise their values
     * never reach the output.
     */
    public String gridsvol;
    public String gridtvol;
    public String invscur;
    public String invtcur;
    public String invspower;
    public String invtpower;
    public String gridsfre;
    public String gridtfre;
    public String epssvol;
    public String epstvol;
    public String epsscur;
    public String epstcur;
    public String epsspower;
    public String epstpower;
    public String loadrpower;
    public String loadspower;
    public String loadtpower;
    public String meterrpower;
    public String meterspower;
    public String metertpower;
    public String meter2rpower;
    public String meter2spower;
    public String meter2tpower;
    public String meter2power;
    public String meter3rpower;
    public String meter3spower;
    public String meter3tpower;
    public String meter3power;



    /**
     * Returns a fresh JSONObject on each call. Values go in as stored text, with no formatting or
     * range checks.
     */
    public JSONObject getData()
    {
        JSONObject jsonObject=new JSONObject();
        try {

            // An empty sn short-circuits the method, and the result holds only sn with an empty
            // string.
            if(sn.isEmpty()) {
                jsonObject.put("sn", "");
                return jsonObject;
            }
            jsonObject.put("sn",sn);
            jsonObject.put("modulename",modulename);
            jsonObject.put("invs_ver",invs_ver);
            jsonObject.put("invm_ver",invm_ver);
            jsonObject.put("hmi_ver",hmi_ver);
            jsonObject.put("bmsm_ver",bmsm_ver);
            jsonObject.put("bmss_ver",bmss_ver);
            jsonObject.put("pro_ver",pro_ver);

            // The timestamp key here is updatetime, not stime as in RenacData, so consumers must
            // read it by this name.
            jsonObject.put("updatetime",updatetime);
            jsonObject.put("invstate",invstate);
            jsonObject.put("pv1vol",pv1vol);
            jsonObject.put("pv1cur",pv1cur);
            jsonObject.put("pv1power",pv1power);
            jsonObject.put("pv2vol",pv2vol);
            jsonObject.put("pv2cur",pv2cur);
            jsonObject.put("pv2power",pv2power);

            jsonObject.put("gridvol",gridvol);
            jsonObject.put("invcur",invcur);
            jsonObject.put("invpower",invpower);
            jsonObject.put("gridfre",gridfre);

            jsonObject.put("epsvol",epsvol);
            jsonObject.put("epscur",epscur);
            jsonObject.put("epspower",epspower);
            jsonObject.put("epsfre",epsfre);

            jsonObject.put("meterpower",meterpower);
            jsonObject.put("loadpower",loadpower);

            jsonObject.put("inttemp",inttemp);
            jsonObject.put("chargertemp",chargertemp);
            jsonObject.put("boosttemp",boosttemp);
            jsonObject.put("invtemp",invtemp);

            jsonObject.put("batteryvol",batteryvol);
            jsonObject.put("batterycur",batterycur);
            jsonObject.put("batterypower",batterypower);
            jsonObject.put("bmsvol",bmsvol);
            jsonObject.put("bmscur",bmscur);
            jsonObject.put("bmstemp",bmstemp);

            // soc and soh pass through as text, so no numeric range is enforced here.
            jsonObject.put("soc",soc);
            jsonObject.put("soh",soh);
            jsonObject.put("batterystatus",batterystatus);
            jsonObject.put("cycletime",cycletime);
            jsonObject.put("ahnum",ahnum);

            jsonObject.put("bmsstate",bmsstate);
            jsonObject.put("meterstate",meterstate);
            jsonObject.put("alarm",alarm);
            jsonObject.put("pvtotalenergy",pvtotalenergy);
            jsonObject.put("pvtodayenergy",pvtodayenergy);
            jsonObject.put("chtotalenergy",chtotalenergy);
            jsonObject.put("chtodayenergy",chtodayenergy);

            jsonObject.put("dischtotalenergy",dischtotalenergy);
            jsonObject.put("dischtodayenergy",dischtodayenergy);

            jsonObject.put("feedintotalenergy",feedintotalenergy);
            jsonObject.put("feedintodayenergy",feedintodayenergy);

            jsonObject.put("consumtotalenergy",consumtotalenergy);
            jsonObject.put("consumtodayenergy",consumtodayenergy);

            jsonObject.put("outputtotalenergy",outputtotalenergy);
            jsonObject.put("outputtodayenergy",outputtodayenergy);

            jsonObject.put("inputtotalenergy",inputtotalenergy);
            jsonObject.put("inputtodayenergy",inputtodayenergy);

            jsonObject.put("loadtotalenergy",loadtotalenergy);
            jsonObject.put("loadtodayenergy",loadtodayenergy);

            jsonObject.put("epstotalenergy",epstotalenergy);
            jsonObject.put("epstodayenergy",epstodayenergy);


            // The extended block makes 30 puts. Two of them repeat keys already added above, so it
            // adds 28 new keys.
            if(stostyle==1)
            {
                jsonObject.put("gridsvol",gridsvol);
                jsonObject.put("gridtvol",gridtvol);
                jsonObject.put("invscur",invscur);
                jsonObject.put("invtcur",invtcur);
                jsonObject.put("invspower",invspower);
                jsonObject.put("invtpower",invtpower);
                jsonObject.put("gridsfre",gridsfre);
                jsonObject.put("gridtfre",gridtfre);
                jsonObject.put("epssvol",epssvol);
                jsonObject.put("epstvol",epstvol);
                jsonObject.put("epsscur",epsscur);
                jsonObject.put("epstcur",epstcur);
                jsonObject.put("epsspower",epsspower);
                jsonObject.put("epstpower",epstpower);
                // Repeats epsfre from the base set. put replaces the earlier entry with the same
                // field value, so the output does not change.
                jsonObject.put("epsfre",epsfre);
                // Each of the three meters gives r, s and t values, and meter2 and meter3 also
                // give a total. The first meter's total is meterpower from the base set.
                jsonObject.put("meterrpower",meterrpower);
                jsonObject.put("meterspower",meterspower);
                jsonObject.put("metertpower",metertpower);
                jsonObject.put("meter2rpower",meter2rpower);
                jsonObject.put("meter2spower",meter2spower);
                jsonObject.put("meter2tpower",meter2tpower);
                jsonObject.put("meter2power",meter2power);
                jsonObject.put("meter3rpower",meter3rpower);
                jsonObject.put("meter3spower",meter3spower);
                jsonObject.put("meter3tpower",meter3tpower);
                jsonObject.put("meter3power",meter3power);
                jsonObject.put("loadrpower",loadrpower);
                jsonObject.put("loadspower",loadspower);
                jsonObject.put("loadtpower",loadtpower);
                // Repeats loadpower from the base set with the same value, so placing it here has
                // no effect on the result.
                jsonObject.put("loadpower",loadpower);

            }
        } catch (JSONException ex) {
        }
        // A swallowed JSONException returns the object holding only the keys put before the
        // failure.
        return jsonObject;
    }
}
