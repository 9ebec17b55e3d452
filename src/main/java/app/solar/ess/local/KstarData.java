/*
 * Holds one snapshot of inverter readings and settings as public fields and turns it into a flat
 * JSONObject of strings. Other code fills the fields directly, or TestData fills them with sample
 * values. getData then reads them, formats each number with a fixed number of decimals, and adds
 * the five serial settings from the ReadSetInfo1 held in sinfo1. getData also changes state: it
 * may rewrite invstyle from inputnumber, so the model name seen later depends on earlier calls.
 */
package app.solar.ess.local;

import org.json.JSONException;
import org.json.JSONObject;

public class KstarData {
    /**
     * Per-input arrays of fixed length 12. getData reads all twelve slots and exports slot i under
     * key suffix i+1, so inputvol[0] becomes inputvol1.
     */
    public double[] inputvol=new double[12];
    public double[] inputcur=new double[12];
    public double[] inputpower=new double[12];
    public double pbusvol=0;
    public double nbusvol=0;
    public double rvol=0;
    public double svol=0;
    public double tvol=0;
    public double rfre=0;
    public double sfre=0;
    public double tfre=0;
    public double rcur=0;
    public double scur=0;
    public double tcur=0;
    public double gridpower=0;
    public double heattemp=0;
    public double envtemp=0;
    public String s16dspalarm="";
    public String s32dsperror="";
    public String state="";
    public String style="";
    public double rate1=0;
    public double rate2=0;
    public double rate3=0;
    public double activepowerset=0;
    public String sarmalarm="";
    public String sarmerror="";
    public int mode=0;
    public int country=0;
    public double sumenergy=0;
    public double yearenergy=0;
    public double dayenergy=0;
    public double openvol=0;
    public double opentime=0;
    public double gridvollow=0;
    public double gridvolhigh=0;
    public double gridfrelow=0;
    public double gridfrehigh=0;
    public double powercosset=0;
    public double activeppercent=0;
    public double reactiveppercent=0;
    public int reactivestyle=0;
    public double viewpower=0;
    public double reactivepower=0;
    public double powercos=0;
    public double dcinsulation=0;
    public int boverfreder=0;
    public double doverfreder=0;
    public double doverfrederper=0;
    public double dovervolder=0;
    /**
     * Fixed at 24 slots and exported as dccur1 to dccur24 with two decimals. getData loops to 24,
     * so a shorter array would throw ArrayIndexOutOfBoundsException there.
     */
    public double[] dccur=new double[24];
    public double runtime=0;
    public double gridtime=0;
    public double gridnum=0;
    public double maxpower=0;
    public double todaymaxpower=0;
    public double weekenergy=0;
    public double monthenergy=0;
    public double nenergy=0;
    public int nvalue=0;
    public int iweek=0;
    public double agapower=0;
    public double softstart=0;
    /**
     * Initial model string, which getData overwrites. With the default inputnumber of 10, the
     * exported value becomes R3-120K.
     */
    public String invstyle="RENAC120";
    public String dspver="V1.0";
    public String armver="V1.1";
    /**
     * Serial settings: iaddr1, buad1, iaddr2, buad2 and threemode are copied into the JSON output,
     * while iprotocal is not exported.
     */
    public ReadSetInfo1 sinfo1=new ReadSetInfo1();
    /**
     * Has no initializer, so it stays null until set, and org.json drops a key whose value is put
     * as null instead of storing it.
     */
    public String stime;
    public String updatetime;
    public String plcmac;
    /**
     * When this is empty, getData exports only an empty sn. Setting it to null makes getData throw
     * NullPointerException, which its catch does not handle.
     */
    public String sn="A172123231";
    /**
     * Drives the model rewrite in getData: 10 selects R3-120K, 12 selects R3-150K-HV, and any
     * other count falls to the substring mapping.
     */
    public int inputnumber=10;
    /**
     * Fills a handful of fields with fixed sample numbers so getData has something to show; every
     * other field keeps its default.
     */
    public void TestData()
    {
        sinfo1.buad1=2;
        sinfo1.buad2=2;
        sinfo1.iaddr1=1;
        sinfo1.iaddr2=1;
        sinfo1.threemode=1;

        // stime is stored as ready-made text, and getData copies it verbatim without reformatting.
        stime="2021-4-22 13:21:12";
        mode=0;
        country=12;
        sumenergy=12113;
        yearenergy=1231;
        dayenergy=12;
        gridpower=232;
        // Worked output from getData's formats: heattemp -2.1 exports as -2.1, powercos 0.8 as
        // 0.800 and sumenergy 12113 as 12113.0.
        heattemp=-2.1;
        powercos=0.8;
    }
    /**
     * Builds a new JSONObject on each call, so callers share no state through the result. Every
     * numeric field is exported as a formatted string, not as a JSON number.
     */
    public JSONObject getData()
    {
        JSONObject jsonObject=new JSONObject();
        try {

            // With no serial number the result holds only sn mapped to an empty string, and
            // invstyle is left untouched.
            if(sn.isEmpty()) {
                jsonObject.put("sn", "");
                return jsonObject;
            }
            jsonObject.put("sn",sn);
            jsonObject.put("stime",stime);
            // Each input writes three keys with different precision: voltage with one decimal,
            // current with two, power with none.
            for(int i=0;i<12;i++)
            {
                // String.format without a Locale uses the default locale, so the decimal separator
                // may be a comma on some systems.
                jsonObject.put(String.format("inputvol%d",i+1),String.format("%.1f",inputvol[i]));
                jsonObject.put(String.format("inputcur%d",i+1),String.format("%.2f",inputcur[i]));
                jsonObject.put(String.format("inputpower%d",i+1),String.format("%.0f",inputpower[i]));
            }
            for(int i=0;i<24;i++)
            {
                jsonObject.put(String.format("dccur%d",i+1),String.format("%.2f",dccur[i]));
            }
            // This is not chained to the next test with else, so for 10 the following else branch
            // also runs. R3-120K contains none of 40, 30, 50 or 60, so it survives unchanged.
            if(inputnumber==10)
                invstyle="R3-120K";
            if(inputnumber==12)
                invstyle="R3-150K-HV";
            else
            {
                // The checks run in this order and the first match wins. R3-150K-HV contains 50,
                // so if inputnumber moves from 12 to a count other than 10, a later call rewrites
                // it to R3-50K-G5.
                if(invstyle.contains("40"))
                    invstyle="R3-40K-G5";
                else if(invstyle.contains("30"))
                    invstyle="R3-30K-G5";
                else if(invstyle.contains("50"))
                    invstyle="R3-50K-G5";
                else if(invstyle.contains("60"))
                    invstyle="R3-60K-G5";
            }

            jsonObject.put("pbusvol",String.format("%.1f",pbusvol));
            jsonObject.put("nbusvol",String.format("%.1f",nbusvol));
            jsonObject.put("rvol",String.format("%.1f",rvol));
            jsonObject.put("svol",String.format("%.1f",svol));
            jsonObject.put("tvol",String.format("%.1f",tvol));
            jsonObject.put("rfre",String.format("%.2f",rfre));
            jsonObject.put("sfre",String.format("%.2f",sfre));
            jsonObject.put("tfre",String.format("%.2f",tfre));
            jsonObject.put("rcur",String.format("%.2f",rcur));
            jsonObject.put("scur",String.format("%.2f",scur));
            jsonObject.put("tcur",String.format("%.2f",tcur));
            // %.0f rounds rather than truncates, so 232.5 exports as 233.
            jsonObject.put("gridpower",String.format("%.0f",gridpower));
            jsonObject.put("heattemp",String.format("%.1f",heattemp));
            jsonObject.put("envtemp",String.format("%.1f",envtemp));
            jsonObject.put("s16dspalarm",s16dspalarm);
            jsonObject.put("s32dsperror",s32dsperror);
            jsonObject.put("state",state);
            jsonObject.put("style",style);
            jsonObject.put("rate1",String.format("%.0f",rate1));
            jsonObject.put("rate2",String.format("%.0f",rate2));
            jsonObject.put("rate3",String.format("%.0f",rate3));
            jsonObject.put("activepowerset",String.format("%.0f",activepowerset));
            jsonObject.put("sarmalarm",sarmalarm);
            jsonObject.put("sarmerror",sarmerror);
            // Integer fields use %d, so they carry no decimal part.
            jsonObject.put("mode",String.format("%d",mode));
            jsonObject.put("country",String.format("%d",country));
            jsonObject.put("sumenergy",String.format("%.1f",sumenergy));
            jsonObject.put("yearenergy",String.format("%.0f",yearenergy));
            jsonObject.put("dayenergy",String.format("%.0f",dayenergy));
            jsonObject.put("openvol",String.format("%.1f",openvol));
            jsonObject.put("opentime",String.format("%.0f",opentime));
            jsonObject.put("gridvollow",String.format("%.1f",gridvollow));
            jsonObject.put("gridvolhigh",String.format("%.1f",gridvolhigh));
            jsonObject.put("gridfrelow",String.format("%.1f",gridfrelow));
            jsonObject.put("gridfrehigh",String.format("%.1f",gridfrehigh));
            // The power factor values keep three decimals, unlike most other values.
            jsonObject.put("powercosset",String.format("%.3f",powercosset));
            jsonObject.put("activeppercent",String.format("%.0f",activeppercent));
            jsonObject.put("reactiveppercent",String.format("%.0f",reactiveppercent));
            jsonObject.put("reactivestyle",String.format("%d",reactivestyle));
            jsonObject.put("viewpower",String.format("%.0f",viewpower));
            jsonObject.put("reactivepower",String.format("%.0f",reactivepower));
            jsonObject.put("powercos",String.format("%.3f",powercos));
            jsonObject.put("dcinsulation",String.format("%.0f",dcinsulation));
            jsonObject.put("boverfreder",String.format("%d",boverfreder));
            jsonObject.put("doverfreder",String.format("%.2f",doverfreder));
            jsonObject.put("doverfrederper",String.format("%.1f",doverfrederper));
            jsonObject.put("dovervolder",String.format("%.1f",dovervolder));
            jsonObject.put("runtime",String.format("%.0f",runtime));
            jsonObject.put("gridtime",String.format("%.0f",gridtime));
            jsonObject.put("gridnum",String.format("%.0f",gridnum));
            jsonObject.put("maxpower",String.format("%.0f",maxpower));
            jsonObject.put("todaymaxpower",String.format("%.0f",todaymaxpower));
            jsonObject.put("weekenergy",String.format("%.0f",weekenergy));
            jsonObject.put("monthenergy",String.format("%.0f",monthenergy));
            jsonObject.put("nenergy",String.format("%.0f",nenergy));
            jsonObject.put("nvalue",String.format("%d",nvalue));
            jsonObject.put("iweek",String.format("%d",iweek));
            jsonObject.put("agapower",String.format("%.0f",agapower));
            jsonObject.put("softstart",String.format("%.1f",softstart));
            jsonObject.put("invstyle",invstyle);
            jsonObject.put("dspver",dspver);
            jsonObject.put("armver",armver);
            jsonObject.put("plcmac",plcmac);
            jsonObject.put("inputnumber",String.format("%d",inputnumber));

            // Read from sinfo1 without checks. sinfo1 is created with the object, so it is
            // non-null unless something replaces it.
            jsonObject.put("iaddr2",String.format("%d",sinfo1.iaddr2));
            jsonObject.put("buad2",String.format("%d",sinfo1.buad2));
            jsonObject.put("iaddr1",String.format("%d",sinfo1.iaddr1));
            jsonObject.put("buad1",String.format("%d",sinfo1.buad1));
            jsonObject.put("threemode",String.format("%d",sinfo1.threemode));

            // plcmac is exported twice, under plcmac and under this key with a space. A null
            // plcmac drops both keys.
            jsonObject.put("PLC address",plcmac);

        } catch (JSONException ex) {
        }
        // A JSONException stops the filling partway and is swallowed, so the returned object may
        // hold only the keys added before it.
        return jsonObject;
    }


}
