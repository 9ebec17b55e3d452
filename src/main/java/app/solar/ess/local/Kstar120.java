/*
 * Decodes inverter reply frames into one shared KstarData and builds write frames that wait in a
 * queue until they are sent. TransInfo chooses a parser from the function-code byte and the
 * byte-count byte of a reply. TransSn and TransBasic create basicdata when it is missing, while
 * TransOther and TransOther2 return without parsing until it exists. On the write side,
 * SetExpValue and SetInvTime build MsgQueue entries and add them with PushMsg. The caller later
 * takes each one with PopMsg, turns it into CRC-terminated bytes with TransMsg, and checks the
 * reply with GetTransMsg.
 */
package app.solar.ess.local;

import java.util.LinkedList;
import java.util.Queue;

public class Kstar120 {
    /**
     * Write requests in FIFO order: PushMsg adds to the tail and PopMsg removes from the head.
     */
    public Queue<MsgQueue> que = new LinkedList<MsgQueue>();
    /**
     * Placed as the first byte of every frame that TransMsg builds.
     */
    public byte comaddr = 1;
    /**
     * Stays null until TransSn or TransBasic runs, so TransOther and TransOther2 change nothing
     * before one of those has run.
     */
    public KstarData basicdata;//设备数据

    public byte[] sea_module = {(byte) 0xAA, (byte) 0x55, 0x01, 0x00,
            0x00, (byte) 0xFE, 0x15, 0x00, 0x00, 0x02, 0x13};
    public byte[] sea_inv150 = {1, 4, (byte) 0x0b, (byte) 0x94, 0x00, (byte) 0x4F, (byte) 0xf2, 0x36};//150版本信息
    public byte[] sea_other = {1, 4, (byte) 0x0b, (byte) 0xe3, 0x00, (byte) 0x47, 0x43, (byte) 0xea};//其他信息
    public byte[] sea_other2 = {1, 4, (byte) 0x0c, (byte) 0x2d, 0x00, (byte) 0x06, (byte) 0xe3, 0x51};//其他信息2
    public byte[] sea_inv120 = {01, 04, (byte) 0x0B, (byte) 0x9C, 00, 0x47, (byte) 0x72, 0x32};//120版本信息
    public byte[] sea_inv40 = {1, 4, (byte) 0x0B, (byte) 0xB8, 00, 0x2B, 0x32, 0x14};//20，30，40版本信息
    public byte[] sea_sn = {1, 3, (byte) 0x0C, (byte) 0x80, 0x00, 0x11, (byte) 0x87, 0x7e};//序列号

    //发送编号，为主函数提供，根据该编号选择解析协议
    public int cmdid=0;

    /**
     * Dispatches on bdata[1], the function code, and bdata[2], the byte count; data must hold at
     * least three bytes or the indexing throws.
     */
    public boolean TransInfo(byte[] data) {
        if (data == null) {
            return false;
        }
        // Widening to 0–255 lets the comparisons against 0x9e and similar values match; as a
        // signed byte, 0x9e would read as -98.
        int[] bdata = new int[data.length];
        for (int i = 0; i < bdata.length; i++) {
            bdata[i] = data[i] & 0xff;
        }
        //程序升级部分未考虑
        if (bdata[1] == 0x04) {
            // These three byte counts belong to basic-data replies. When the caller has set cmdid
            // to 1, a reply of one of these lengths goes to TransOther instead. Resetting cmdid to
            // 0 afterwards sends the next such reply back to TransBasic.
            if (bdata[2] == 0x9e || bdata[2] == 0x8e || bdata[2]==0x56) {
                //解析150协议
                if(cmdid==1)
                {
                    TransOther(bdata);
                }
                else
                {
                    TransBasic(bdata);
                }
                cmdid=0;
            } else if (bdata[2] == 0x92) {
                //解析其他信息
                TransOther(bdata);
            } else if (bdata[2] == 0x0c) {
                //解析其他信息2
                TransOther2(bdata);
            }
        } else if (bdata[1] == 0x03) {
            if (bdata[2] == 0x22)//序列号
            {
                TransSn(bdata);
            }
        }

        // Returns true for any non-null frame, even one that matches no branch, so the result does
        // not show whether anything was parsed.
        return true;
    }

    /**
     * Reads fixed offsets up to index 36, so bdata needs at least 37 values.
     */
    public boolean TransSn(int[] bdata)
    {
        if (this.basicdata == null) {
            this.basicdata = new KstarData();
        }
        // The String(int[], offset, count) constructor treats each value as a code point, so bytes
        // 3–12 become ten characters, and trim then removes surrounding whitespace.
        this.basicdata.invstyle = new String(bdata, 3, 10);
        this.basicdata.invstyle=this.basicdata.invstyle.trim();
        System.out.println(this.basicdata.invstyle);
        // Each version is one byte counted in tenths, so a value of 23 formats as V2.3.
        double dsptemp=bdata[13];
        this.basicdata.dspver=String.format("V%.1f", dsptemp/10);
        double armtemp=bdata[14];
        this.basicdata.armver=String.format("V%.1f", armtemp/10);
        // Bytes 15–36 become the 22-character serial.
        this.basicdata.sn=new String(bdata,15,22);
        this.basicdata.sn=this.basicdata.sn.trim();
        return true;
    }
    //解析其他信息包字段
    public void TransOther(int[] bdata) {
        if (this.basicdata == null) {
            return;
        }
        int pos = 3;
        this.basicdata.openvol = PubCal.CalDouble(bdata, pos, 2, false, 10);
        pos += 2;
        this.basicdata.opentime = PubCal.CalDouble(bdata, pos, 2, false, 1);
        pos += 2;

        this.basicdata.gridvollow = PubCal.CalDouble(bdata, pos, 2, false, 10);
        pos += 2;
        this.basicdata.gridvolhigh = PubCal.CalDouble(bdata, pos, 2, false, 10);
        pos += 2;
        this.basicdata.gridfrelow = PubCal.CalDouble(bdata, pos, 2, false, 100);
        pos += 2;
        this.basicdata.gridfrehigh = PubCal.CalDouble(bdata, pos, 2, false, 100);
        pos += 2;

        // Power factor code: 800–1000 is negative, so 950 gives -0.95. 10800–11000 is positive
        // after subtracting 10000, so 10950 gives 0.95. 65535 means 1.0, and anything else gives
        // 0. powercosset is a double, so the division keeps the fraction.
        double powercosset = PubCal.CalInt(bdata, pos, 2);

        if (powercosset >= 800 && powercosset <= 1000) {
            this.basicdata.powercosset = (-powercosset / 1000);
        } else if (powercosset >= 10800 && powercosset <= 11000) {
            this.basicdata.powercosset = ((powercosset - 10000) / 1000);
        } else if (powercosset == 65535) {
            this.basicdata.powercosset = 1.0;
        } else {
            this.basicdata.powercosset = 0;
        }

        pos += 2;
        this.basicdata.activeppercent = PubCal.CalDouble(bdata, pos, 2, false, 1);
        pos += 2;
        // The byte cast makes this signed, so 0xF6 is stored as -10.
        this.basicdata.reactiveppercent = (byte) bdata[pos];
        pos += 1;
        this.basicdata.reactivestyle = bdata[pos];
        pos += 1;
        this.basicdata.viewpower = PubCal.CalDouble(bdata, pos, 4, true, 1);
        pos += 4;
        this.basicdata.reactivepower = PubCal.CalDouble(bdata, pos, 4, true, 1);
        pos += 4;
        // The same variable is reused with the same decoding, this time for the actual power
        // factor rather than the setpoint.
        powercosset = PubCal.CalInt(bdata, pos, 2);

        if (powercosset >= 800 && powercosset <= 1000) {
            this.basicdata.powercos = (-powercosset / 1000);
        } else if (powercosset >= 10800 && powercosset <= 11000) {
            this.basicdata.powercos = ((powercosset - 10000) / 1000);
        } else if (powercosset == 65535) {
            this.basicdata.powercos = 1.0;
        } else {
            this.basicdata.powercos = 0;
        }

        pos += 2;
        this.basicdata.dcinsulation = PubCal.CalDouble(bdata, pos, 2, false, 1);
        pos += 2;
        this.basicdata.boverfreder = PubCal.CalInt(bdata, pos, 2);
        pos += 2;
        this.basicdata.doverfreder = PubCal.CalDouble(bdata, pos, 2, false, 100);

        pos += 2;
        this.basicdata.doverfrederper = PubCal.CalDouble(bdata, pos, 2, false, 10);
        pos += 2;
        this.basicdata.dovervolder = PubCal.CalDouble(bdata, pos, 2, false, 10);
        // Advances by 6 after a two-byte field, which skips the 4 bytes that follow it; the dccur
        // offsets depend on this gap.
        pos += 6;

        // 24 two-byte currents take 48 bytes, and dccur must have at least 24 entries.
        for (int i = 0; i < 24; i++) {
            this.basicdata.dccur[i] = PubCal.CalDouble(bdata, pos, 2, true, 100);
            pos += 2;
        }
        // Skips 4 bytes before the run-time counters.
        pos += 4;
        this.basicdata.runtime = PubCal.CalDouble(bdata, pos, 4, false, 1);
        pos += 4;
        this.basicdata.gridtime = PubCal.CalDouble(bdata, pos, 4, false, 1);
        pos += 4;
        this.basicdata.gridnum = PubCal.CalDouble(bdata, pos, 4, false, 1);
        pos += 4;
        this.basicdata.maxpower = PubCal.CalDouble(bdata, pos, 4, false, 1);
        pos += 4;
        this.basicdata.todaymaxpower = PubCal.CalDouble(bdata, pos, 4, false, 1);
        pos += 4;
        this.basicdata.weekenergy = PubCal.CalDouble(bdata, pos, 4, false, 1);
        pos += 4;
        this.basicdata.monthenergy = PubCal.CalDouble(bdata, pos, 4, false, 1);
        pos += 4;
        this.basicdata.nenergy = PubCal.CalDouble(bdata, pos, 4, false, 1);
        pos += 4;
        this.basicdata.nvalue = PubCal.CalInt(bdata, pos, 2);
        pos += 2;
        this.basicdata.stime = PubCal.GetTime(bdata, pos);
        // The time field starting at pos takes 12 bytes, and the week value follows it.
        pos += 12;
        this.basicdata.iweek = PubCal.CalInt(bdata, pos, 2);
    }

    //解析150基本信息包字段
    public void TransBasic(int[] bdata) {
        if (this.basicdata == null) {
            this.basicdata = new KstarData();
        }
        // The byte count fixes the channel count. 0x9e (158) gives maxcount 11, so 12 inputs. 0x8e
        // (142) gives 9, so 10 inputs. Any other count, such as 0x56 (86), gives 2, so 3 inputs.
        // Each extra channel is 8 bytes: 158 − 142 = 16, which is two channels.
        int maxcount = 2;
        if (bdata[2] == 0x9e) {
            maxcount = 11;
        } else if (bdata[2] == 0x8e) {
            maxcount = 9;
        } else {
            maxcount = 2;
        }
        this.basicdata.inputnumber = maxcount + 1;
        int pos = 3;

        // Channels above 2 come first in descending index order, 8 bytes each: voltage, current,
        // power. For 0x56 the loop does not run. inputvol, inputcur and inputpower need maxcount+1
        // entries.
        for (int i = maxcount; i >= 3; i--) {
            this.basicdata.inputvol[i] = PubCal.CalDouble(bdata, pos, 2, false, 10);
            pos += 2;
            this.basicdata.inputcur[i] = PubCal.CalDouble(bdata, pos, 2, true, 100);
            pos += 2;
            this.basicdata.inputpower[i] = PubCal.CalDouble(bdata, pos, 4, true, 1);
            pos += 4;
        }
        // Channels 0–2 are grouped by quantity rather than by channel: three voltages, then three
        // currents, then three powers, 24 bytes in all.
        this.basicdata.inputvol[0] = PubCal.CalDouble(bdata, pos, 2, false, 10);
        pos += 2;
        this.basicdata.inputvol[1] = PubCal.CalDouble(bdata, pos, 2, false, 10);
        pos += 2;
        this.basicdata.inputvol[2] = PubCal.CalDouble(bdata, pos, 2, false, 10);
        pos += 2;
        this.basicdata.inputcur[0] = PubCal.CalDouble(bdata, pos, 2, true, 100);
        pos += 2;
        this.basicdata.inputcur[1] = PubCal.CalDouble(bdata, pos, 2, true, 100);
        pos += 2;
        this.basicdata.inputcur[2] = PubCal.CalDouble(bdata, pos, 2, true, 100);
        pos += 2;
        this.basicdata.inputpower[0] = PubCal.CalDouble(bdata, pos, 4, true, 1);
        pos += 4;
        this.basicdata.inputpower[1] = PubCal.CalDouble(bdata, pos, 4, true, 1);
        pos += 4;
        this.basicdata.inputpower[2] = PubCal.CalDouble(bdata, pos, 4, true, 1);
        pos += 4;
        //基本信息
        this.basicdata.pbusvol = PubCal.CalDouble(bdata, pos, 2, false, 10);
        pos += 2;
        this.basicdata.nbusvol = PubCal.CalDouble(bdata, pos, 2, false, 10);
        pos += 2;
        this.basicdata.rvol = PubCal.CalDouble(bdata, pos, 2, false, 10);
        pos += 2;
        this.basicdata.svol = PubCal.CalDouble(bdata, pos, 2, false, 10);
        pos += 2;
        this.basicdata.tvol = PubCal.CalDouble(bdata, pos, 2, false, 10);

        pos += 2;
        this.basicdata.rfre = PubCal.CalDouble(bdata, pos, 2, false, 100);
        pos += 2;
        this.basicdata.sfre = PubCal.CalDouble(bdata, pos, 2, false, 100);
        pos += 2;
        this.basicdata.tfre = PubCal.CalDouble(bdata, pos, 2, false, 100);
        pos += 2;

        this.basicdata.rcur = PubCal.CalDouble(bdata, pos, 2, true, 100);
        pos += 2;
        this.basicdata.scur = PubCal.CalDouble(bdata, pos, 2, true, 100);
        pos += 2;
        this.basicdata.tcur = PubCal.CalDouble(bdata, pos, 2, true, 100);
        pos += 2;

        this.basicdata.gridpower = PubCal.CalDouble(bdata, pos, 4, true, 1);
        pos += 4;
        this.basicdata.heattemp = PubCal.CalDouble(bdata, pos, 2, true, 10);
        pos += 2;
        this.basicdata.envtemp = PubCal.CalDouble(bdata, pos, 2, true, 10);
        pos += 2;
        // The alarm word is two bytes. The error word that follows is four bytes and goes into a
        // long, whose range holds every unsigned 32-bit value.
        int ialarm32 = PubCal.CalInt(bdata, pos, 2);
        this.basicdata.s16dspalarm = PubCal.GetKstar120dspAlarm(ialarm32);
        pos += 2;
        long ialarm = PubCal.CalLong(bdata, pos, 4);
        this.basicdata.s32dsperror = PubCal.GetKstar120dspError(ialarm);
        pos += 4;
        // State and style are one byte each, passed as raw values to their PubCal lookups.
        this.basicdata.state = PubCal.GetKstar120State(bdata[pos]);
        pos += 1;
        this.basicdata.style = PubCal.GetKstar120Style(bdata[pos]);
        pos += 1;
        this.basicdata.rate1 = PubCal.CalDouble(bdata, pos, 2, false, 1);
        pos += 2;
        this.basicdata.rate2 = PubCal.CalDouble(bdata, pos, 2, false, 1);
        pos += 2;
        this.basicdata.rate3 = PubCal.CalDouble(bdata, pos, 2, false, 1);

        // Advances by 4 after a two-byte field, skipping 2 bytes before activepowerset.
        pos += 4;
        //有功功率
        this.basicdata.activepowerset = PubCal.CalDouble(bdata, pos, 2, false, 1);
        pos += 2;
        this.basicdata.sarmalarm = PubCal.GetKstar120armAlarm(bdata[pos]);
        pos += 1;
        this.basicdata.sarmerror = PubCal.GetKstar120armError(bdata[pos]);
        pos += 1;
        this.basicdata.mode = bdata[pos];
        pos += 1;

        //运行国家
        this.basicdata.country = bdata[pos];
        pos += 1;
        //累计发电量
        this.basicdata.sumenergy = PubCal.CalDouble(bdata, pos, 4, false, 10);
        pos += 4;
        //当年发电量
        this.basicdata.yearenergy = PubCal.CalDouble(bdata, pos, 4, false, 1);
        pos += 4;
        //当日发电量
        this.basicdata.dayenergy = PubCal.CalDouble(bdata, pos, 2, false, 1);
    }

    //读取150 其他信息2
    public void TransOther2(int[] bdata) {
        // Needs both basicdata and sinfo1 to exist already. Reads six consecutive two-byte fields
        // at offsets 3–13, which matches the 0x0c (12) byte count TransInfo checks, so bdata needs
        // at least 15 values.
        if (this.basicdata == null || this.basicdata.sinfo1 == null) {
            return;
        }
        this.basicdata.sinfo1.iaddr2 = PubCal.CalInt(bdata, 3, 2);
        this.basicdata.sinfo1.buad2 = PubCal.CalInt(bdata, 5, 2);
        this.basicdata.sinfo1.iprotocal = PubCal.CalInt(bdata, 7, 2);
        this.basicdata.sinfo1.iaddr1 = PubCal.CalInt(bdata, 9, 2);
        this.basicdata.sinfo1.buad1 = PubCal.CalInt(bdata, 11, 2);
        this.basicdata.sinfo1.threemode = PubCal.CalInt(bdata, 13, 2);
    }

    //设置项
    public void SetExpValue(int setid, String strname) {
        // Builds a function-6 single-register write, with setid as the register address and two
        // data bytes, high byte first. A parse failure throws before PushMsg, so nothing is
        // queued. Any byte a branch leaves unset stays 0 from the new array.
        MsgQueue msgq1 = new MsgQueue();
        msgq1.cmd = 6;
        msgq1.ilen = 2;
        msgq1.iaddr = setid;
        msgq1.bdata = new byte[2];

        // 4000–4002 take no value and send two zero bytes.
        if (setid == 4000) {
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (0);
        } else if (setid == 4001) {
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (0);
        } else if (setid == 4002) {
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (0);
        } else if (setid == 4003) {
            // Examples: -0.9 becomes 900, sent as 0x03 0x84; 0.9 becomes 10900, sent as 0x2A 0x94.
            // Both decode back through the ranges TransOther uses. An input of 0, or above 1,
            // falls through every branch and sends zeros.
            double dvalue = Double.parseDouble(strname);

            if (dvalue < 0) {
                dvalue = -dvalue;
                dvalue = dvalue * 1000;
                msgq1.bdata[0] = (byte) (dvalue / 256);
                msgq1.bdata[1] = (byte) (dvalue % 256);
            } else if (dvalue > 0 && dvalue < 1) {
                dvalue = dvalue * 1000 + 10000;
                msgq1.bdata[0] = ((byte) (dvalue / 256));
                msgq1.bdata[1] = ((byte) (dvalue % 256));
            } else if (dvalue == 1) {
                // 1.0 is sent as 0xFFFF, the code TransOther decodes as 1.0.
                msgq1.bdata[0] = ((byte) 0xff);
                msgq1.bdata[1] = ((byte) 0xff);
            }
        } else if (setid == 4004) {
            // Only the low byte is sent, so values 0–255 survive unchanged and 300 arrives as 44.
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (ivalue);
        } else if (setid == 4005) {
            // The mask keeps 16 bits, so -1 is sent as 0xFF 0xFF.
            int ivalue = Integer.parseInt(strname) & 0xffff;
            msgq1.bdata[0] = (byte) (ivalue / 256);
            msgq1.bdata[1] = (byte) (ivalue % 256);
        } else if (setid == 4006) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (ivalue);
        } else if (setid == 4007) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (ivalue);
        } else if (setid == 4008) {
            double dvalue = Double.parseDouble(strname);
            // Sent in hundredths: 50.5 becomes 5050, sent as 0x13 0xBA.
            dvalue = dvalue * 100;
            msgq1.bdata[0] = (byte) (dvalue / 256);
            msgq1.bdata[1] = (byte) (dvalue % 256);
        } else if (setid == 4009) {
            double dvalue = Double.parseDouble(strname);
            // Sent in tenths with the high byte fixed at 0, so only values up to 25.5 arrive
            // intact.
            dvalue = dvalue * 10;
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (dvalue % 256);
        } else if (setid == 4010) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (ivalue);
        } else if (setid == 4012) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (ivalue);
        } else if (setid == 4013) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = 0;
            msgq1.bdata[1] = (byte) (ivalue);
        } else if (setid == 4014) {
            int ivalue = Integer.parseInt(strname);
            // An integer scaled to tenths: 50 becomes 500, sent as 0x01 0xF4.
            ivalue = ivalue * 10;
            msgq1.bdata[0] = (byte) (ivalue / 256);
            msgq1.bdata[1] = (byte) (ivalue % 256);
        } else if (setid == 4015) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (ivalue / 256);
            msgq1.bdata[1] = (byte) (ivalue % 256);
        } else if (setid == 4016) {
            double dvalue = Double.parseDouble(strname);
            dvalue = dvalue * 10;
            msgq1.bdata[0] = (byte) (dvalue / 256);
            msgq1.bdata[1] = (byte) (dvalue % 256);
        } else if (setid == 4017) {
            double dvalue = Double.parseDouble(strname);
            dvalue = dvalue * 10;
            msgq1.bdata[0] = (byte) (dvalue / 256);
            msgq1.bdata[1] = (byte) (dvalue % 256);
        } else if (setid == 4018) {
            double dvalue = Double.parseDouble(strname);
            dvalue = dvalue * 100;
            msgq1.bdata[0] = (byte) (dvalue / 256);
            msgq1.bdata[1] = (byte) (dvalue % 256);
        } else if (setid == 4019) {
            double dvalue = Double.parseDouble(strname);
            dvalue = dvalue * 100;
            msgq1.bdata[0] = (byte) (dvalue / 256);
            msgq1.bdata[1] = (byte) (dvalue % 256);
        } else if (setid == 4020) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (ivalue / 256);
            msgq1.bdata[1] = (byte) (ivalue % 256);
        } else if (setid == 4021) {
            double dvalue = Double.parseDouble(strname);
            dvalue = dvalue * 10;
            msgq1.bdata[0] = (byte) (dvalue / 256);
            msgq1.bdata[1] = (byte) (dvalue % 256);
        } else if (setid == 4023) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (ivalue);
        } else if (setid == 4024) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (ivalue);
        } else if (setid == 4026) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (ivalue);
        } else if (setid == 4027) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (ivalue);
        } else if (setid == 4028) {
            int ivalue = Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (ivalue);
        } else if (setid == 4033) {
            //仅校验输入格式
            Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (0);
        } else if (setid == 4034) {
            //仅校验输入格式
            Integer.parseInt(strname);
            msgq1.bdata[0] = (byte) (0);
            msgq1.bdata[1] = (byte) (0);
        }

        // Only queues the frame; it is sent after PopMsg and TransMsg.
        this.PushMsg(msgq1);
    }

    /**
     * Writes 14 bytes, which is 7 registers, starting at 0x0CE4 with function 16. StrTimetoByte
     * must return at least 14 bytes, because TransMsg copies ilen bytes from it.
     */
    public void SetInvTime(String strtime) {
        MsgQueue msgq = new MsgQueue();
        msgq.cmd = 16;
        msgq.ilen = 14;
        msgq.iaddr = 0x0CE4;
        msgq.bdata = PubCal.StrTimetoByte(strtime);
        this.PushMsg(msgq);
    }

    //将消息加入队列
    synchronized public void PushMsg(MsgQueue data) {
        // Both PushMsg and PopMsg lock this instance, so one thread can enqueue while another
        // dequeues.
        que.add(data);
        return;
    }

    //提取消息队列
    synchronized public MsgQueue PopMsg() {
        // poll returns null when the queue is empty, so callers must check for null before using
        // the result.
        return que.poll();
    }

    //传输数据充入
    public byte[] TransMsg(MsgQueue msgqueue) {
        {
            // Layout: address, function, register address (2 bytes), register count (2 bytes),
            // byte count, data, CRC (2 bytes), giving ilen + 9 bytes; the 14-byte time write
            // becomes 23 bytes.
            if (msgqueue.cmd == 0x10) {
                //write
                byte[] wiq = new byte[msgqueue.ilen + 9];
                wiq[0] = this.comaddr;
                wiq[1] = (byte) msgqueue.cmd;
                wiq[2] = (byte) (msgqueue.iaddr / 256);
                wiq[3] = (byte) (msgqueue.iaddr % 256);
                // The register count is half the byte length because each register holds 2 bytes.
                wiq[4] = (byte) (msgqueue.ilen / 2 / 256);
                wiq[5] = (byte) (msgqueue.ilen / 2 % 256);
                wiq[6] = (byte) (msgqueue.ilen);
                System.arraycopy(msgqueue.bdata, 0, wiq, 7, msgqueue.ilen);
                // crc16 fills the two bytes after the data, which is why the array has 2 extra
                // slots.
                crc16(7 + msgqueue.ilen, wiq);
                return wiq;
            } else if (msgqueue.cmd == 0x06) {
                //write
                byte[] wiq = new byte[msgqueue.ilen + 6];
                wiq[0] = this.comaddr;
                wiq[1] = (byte) msgqueue.cmd;
                wiq[2] = (byte) (msgqueue.iaddr / 256);
                wiq[3] = (byte) (msgqueue.iaddr % 256);
                System.arraycopy(msgqueue.bdata, 0, wiq, 4, msgqueue.ilen);
                crc16(4 + msgqueue.ilen, wiq);
                return wiq;
            }
        }

        // Any cmd other than 0x10 or 0x06 yields null.
        return null;
    }

    /**
     * Compares only the reply's function code with the request's. A Modbus exception reply sets
     * the high bit (0x86 or 0x90), so it gives false. bdata needs at least two bytes.
     */
    public boolean GetTransMsg(byte[] bdata, MsgQueue msgqueue) {
        if (msgqueue.cmd == 0x10) {
            //write
            if (bdata[1] == 0x10) {
                return true;
            } else {
                return false;
            }
        } else if (msgqueue.cmd == 0x06) {
            if (bdata[1] == 0x06) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Modbus RTU CRC-16 (start value 0xFFFF, reflected polynomial 0xA001) over icmd[0..len-1]. The
     * result is written low byte first at icmd[len] and icmd[len+1], so the array needs len + 2
     * slots.
     */
    public static void crc16(int len, byte[] icmd) {
        int crc = 0xffff;
        int icount = 0;
        while (icount < len) {
            // Masking keeps the byte unsigned, so only the low eight bits of crc change.
            crc ^= icmd[icount] & 0xff;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x01) == 1) crc =
                        (crc >> 1) ^ 0xA001;//如果最低位是1  就把移位的crc与A001h异或
                else //最低位是0就直接移位
                    crc = crc >> 1;//向右移一位
            }
            icount++;
        }
        icmd[len] = (byte) (crc & 0xff);
        icmd[len + 1] = (byte) (crc >> 8);
    }

    /**
     * Same CRC as crc16, but returned as a value rather than written into icmd.
     */
    public static short checkcrc16(int len, byte[] icmd) {
        int crc = 0xffff;
        int icount = 0;
        while (icount < len) {
            crc ^= icmd[icount] & 0xff;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x01) == 1) crc =
                        (crc >> 1) ^ 0xA001;//如果最低位是1  就把移位的crc与A001h异或
                else //最低位是0就直接移位
                    crc = crc >> 1;//向右移一位
            }
            icount++;
        }
        byte ilowbyte = (byte) (crc & 0xff);
        byte ihighbyte = (byte) (crc >> 8);

        // The signed high byte times 256, plus the masked low byte, gives the CRC's 16-bit pattern
        // as a short. For example, 0xC5CD gives -59 × 256 + 205 = -14899, which is 0xC5CD read as
        // a signed short.
        return (short) ((ihighbyte) * 256 + (ilowbyte & 0xff));
    }
}
