/*
 * Runs a request/reply exchange in Modbus RTU framing (function codes 3, 6 and 16, CRC polynomial
 * 0xA001) and turns replies into text values. ReadValue and SetExpValue build MsgQueue requests
 * and push them onto the shared queue. A consumer takes each one with PopMsg, builds the outgoing
 * frame with TransReadMsg (reads) or TransMsg (writes), then passes the reply with the same
 * MsgQueue to GetTransReadMsg or GetTransWriteMsg. Separately, TransInfo decodes two unsolicited
 * frame kinds into the shared basicdata object. Run-data frames are ignored until an info frame
 * has created basicdata, so an info frame must arrive first.
 */
package app.solar.ess.local;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class Renac10 {
    /**
     * Pending requests in arrival order. ReadValue and SetExpValue add to it, and a consumer
     * drains it through PopMsg; PushMsg and PopMsg both lock on this instance.
     */
    public Queue<MsgQueue> que = new LinkedList<>();
    /**
     * Slave address byte placed first in every frame built by TransReadMsg and TransMsg, so the
     * CRC covers it.
     */
    public byte comaddr=1;
    /**
     * Stays null until TransBasicValue creates it; TransRunValue writes nothing while it is null.
     */
    public RenacData basicdata;
    public byte[] sea_module={ (byte)0xAA,0x55,1,0,0,(byte)0xFE,0x15,0,0,2,0x13};
    public byte[] re_1={1,3,0x27,0x10,0,0x3E,(byte)0xCF,0x6B};
    public byte[] re_2={1,0x65,4,0x29,4,0,0x1B,0x29,(byte)0xCC,0,0x10,0x2A,0x30,0,0x11,0x2E,(byte)0xE0,0, 6,(byte)0xFF,(byte)0xD7};


    /**
     * Returns true only when the frame matched one of the two accepted kinds and was passed on for
     * decoding; null, short or unrecognised frames return false with basicdata unchanged.
     */
    public boolean TransInfo(byte[] data)
    {
        if(data==null) return false;
        if(data.length<3) return false;
        // Masks every byte to 0..255 so that multiplying by 256 builds unsigned words; without it
        // 0xFF would count as -1.
        int idata[]=new int[data.length];
        for(int i=0;i<data.length;i++) idata[i]=data[i]&0xff;
        int function= idata[1];
        // An info frame has function code 3 and a byte count of exactly 124 at index 2.
        if((function==3)&&(idata[2]==124))
        {
            // Three header bytes plus 124 data bytes; TransBasicValue reads up to index 126, so
            // 127 bytes is the minimum.
            if(data.length<3+124) return false;
            TransBasicValue(idata);
        }
        else if (function==0x65)
        {
            // Only these two lengths pass; TransRunValue then finds its optional blocks by
            // checking tags and bounds against this length.
            if((data.length!=149)&&(data.length!=165)) return false;
            TransRunValue(idata);
        }
        else
        {
            return  false;
        }
        return true;
    }
    /**
     * Creates basicdata on first use and fills its text fields from fixed positions in the info
     * frame. It always returns true.
     */
    private boolean TransBasicValue(int[] data)
    {
        if(basicdata==null)
        {
            basicdata=new RenacData();
        }
        // Zero bytes become spaces so that trim() removes zero padding. For example, name bytes
        // 'A','B',0,0,... give "AB". The change is made in TransInfo's local int copy and also
        // touches the header bytes.
        for(int i=0;i<data.length;i++)
        {
            if(data[i]==0) data[i]=0x20;
        }
        // String(int[], offset, count) treats each value as a code point, so each byte yields one
        // character in the 0..255 range.
        basicdata.istyle=new String(data,3,2);
        basicdata.istyle=basicdata.istyle.trim();
        basicdata.devname=new String(data,11,32);
        basicdata.devname=basicdata.devname.trim();
        basicdata.fac=new String(data,43,32);
        basicdata.fac=basicdata.fac.trim();
        basicdata.sn=new String(data,75,32);
        basicdata.sn=basicdata.sn.trim();
        // The firmware text is three 6-character parts joined with "/". trim() works only on the
        // ends of the whole string, so padding inside a part that comes before a "/" stays.
        String str1=new String(data,109,6).concat("/");
        str1=str1+new String(data,115,6);
        str1=str1+"/";
        str1=str1+new String(data,121,6);
        basicdata.fireware=str1;
        basicdata.fireware=basicdata.fireware.trim();
        return true;
    }
    /**
     * Fills basicdata from a function-0x65 frame. It reads a fixed block (status, energy,
     * three-phase values), then tagged blocks in order: an error block, a four-input PV block and
     * a temperature word. Each later block's position depends on whether the earlier one was
     * present.
     */
    private  void TransRunValue(int[] data)
    {
        double dval=0;
        // Before the first info frame this returns at once, so updatetime is not refreshed either.
        if(basicdata==null) return;
        //pv功率
        double pow[]={0,0,0,0};
        // When data[2] is not 4, every block is skipped, but inputpower is still set to "0" and
        // updatetime is refreshed below.
        if(data[2]==4)
        {
           int offset=0;
           // Types 0x36 and 0x46 carry the fixed block at indices 6..59. Any other type skips it,
           // and parsing of tags starts near the front of the frame.
           if((data[5]==0x36)||(data[5]==0x46))
           {
               // Status word. Codes above 5 are reported as "normal", the same text as code 2.
               dval=data[6]*256+data[7];
               if(dval==0) basicdata.status="waiting";
               else if(dval==0x01) basicdata.status="checking";
               else if(dval==0x02) basicdata.status="normal";
               else if(dval==0x03) basicdata.status="fault";
               else if(dval==0x04) basicdata.status="reconnecting";
               else if(dval==0x05) basicdata.status="flash";
               else basicdata.status="normal";

               // Each quantity is a big-endian 16-bit word times its scale. For example, bytes
               // 0x01,0x2C give 300, and 300 × 0.1 gives "30.0".
               dval=((data[20]*256)+data[21])*0.1;
               basicdata.daypower=String.format("%.1f",dval);
               // A 32-bit counter built from two words as high × 65536 + low. The 65536.0 makes
               // the sum a double, so it cannot overflow an int. For example, bytes 0,1,0,0 give
               // 65536, and × 0.1 gives "6553.6".
               dval=((data[24]*256)+data[25])*65536.0+data[26]*256+data[27];
               dval=dval*0.1;
               basicdata.sumenergy=String.format("%.1f",dval);
               dval=(((data[28]*256)+data[29])*65536.0+data[30]*256+data[31])*0.1;
               basicdata.sumhours=String.format("%.1f",dval);
               dval=((data[32]*256)+data[33])*65536.0+data[34]*256+data[35];
               // AC power is used unscaled and printed as a whole number.
               basicdata.acpower=String.format("%.0f",dval);

               dval=((data[42]*256)+data[43])*0.1;
               basicdata.rvol=String.format("%.1f",dval);

               dval=((data[44]*256)+data[45])*0.1;
               basicdata.rcur=String.format("%.1f",dval);

               dval=((data[46]*256)+data[47])*0.01;
               basicdata.rfre=String.format("%.2f",dval);

               dval=((data[48]*256)+data[49])*0.1;
               basicdata.tvol=String.format("%.1f",dval);

               dval=((data[50]*256)+data[51])*0.1;
               basicdata.tcur=String.format("%.1f",dval);

               dval=((data[52]*256)+data[53])*0.01;
               basicdata.tfre=String.format("%.2f",dval);

               dval=((data[54]*256)+data[55])*0.1;
               basicdata.svol=String.format("%.1f",dval);

               dval=((data[56]*256)+data[57])*0.1;
               basicdata.scur=String.format("%.1f",dval);

               dval=((data[58]*256)+data[59])*0.01;
               basicdata.sfre=String.format("%.2f",dval);

               offset=60;
           }
           else
           {
               offset=5;
           }
           // Moves to the first tag position: 60 + 18 = 78 for type 0x46, 60 + 2 = 62 for type
           // 0x36, and 5 + 2 = 7 otherwise.
           if(data[5]==0x46) offset+=18;
           else offset+=2;
           // The error block is a 0x20 tag followed by 32 bytes (eight 32-bit words). The bound
           // keeps offset+32, the last byte GetError reads, inside the frame. Passing the block
           // moves offset past all 33 bytes.
           if((offset+32<data.length)&&(0x20==data[offset]))
           {
               GetError(data,offset+1);
               offset+=33;
           }
            // The PV tag is looked for two bytes after offset. If the error block was absent,
            // offset has not moved.
            int next=offset+2;
            // The PV block is tagged 0x22 at offset+2. It holds a count word at offset+3..4 and
            // then four 8-byte groups (voltage, current, 32-bit power), ending at offset+36, which
            // the bound keeps inside the frame.
            if((offset+36<data.length)&&(0x22==data[next]))
            {
                dval=(data[offset+3]*256)+data[offset+4];
                basicdata.pvnum=String.format("%.0f",dval);

                dval=((data[offset+5]*256)+data[offset+6])*0.1;
                basicdata.pv1vol=String.format("%.1f",dval);

                dval=((data[offset+7]*256)+data[offset+8])*0.1;
                basicdata.pv1cur=String.format("%.1f",dval);

                // PV power is combined like the AC counters but with no scale, then printed with
                // one decimal.
                dval=((data[offset+9]*256)+data[offset+10])*65536.0+(data[offset+11]*256)+data[offset+12];
                pow[0]=dval;
                basicdata.pv1power=String.format("%.1f",dval);

                dval=((data[offset+13]*256)+data[offset+14])*0.1;
                basicdata.pv2vol=String.format("%.1f",dval);

                dval=((data[offset+15]*256)+data[offset+16])*0.1;
                basicdata.pv2cur=String.format("%.1f",dval);

                dval=((data[offset+17]*256)+data[offset+18])*65536.0+(data[offset+19]*256)+data[offset+20];
                pow[1]=dval;
                basicdata.pv2power=String.format("%.1f",dval);

                dval=((data[offset+21]*256)+data[offset+22])*0.1;
                basicdata.pv3vol=String.format("%.1f",dval);

                dval=((data[offset+23]*256)+data[offset+24])*0.1;
                basicdata.pv3cur=String.format("%.1f",dval);

                dval=((data[offset+25]*256)+data[offset+26])*65536.0+(data[offset+27]*256)+data[offset+28];
                pow[2]=dval;
                basicdata.pv3power=String.format("%.1f",dval);

                dval=((data[offset+29]*256)+data[offset+30])*0.1;
                basicdata.pv4vol=String.format("%.1f",dval);

                dval=((data[offset+31]*256)+data[offset+32])*0.1;
                basicdata.pv4cur=String.format("%.1f",dval);

                dval=((data[offset+33]*256)+data[offset+34])*65536.0+(data[offset+35]*256)+data[offset+36];
                pow[3]=dval;
                basicdata.pv4power=String.format("%.1f",dval);

                // Moves next past the PV block so the temperature tag is searched after it.
                // Without a PV block, next stays at offset+2 and the tag is looked for at
                // offset+4.
                next=offset+37;
            }

            // The temperature block is tagged 0x0c at next+2, with its value word at next+3..4;
            // the bound keeps next+4 inside the frame.
            if((next+4<data.length)&&(0x0c==data[next+2]))
            {
                // The short cast reads the word as signed. For example, 0xFF,0x9C gives 65436,
                // which becomes -100, and × 0.1 gives "-10.0".
                dval=(short)((data[next+3]*256)+data[next+4]);
                dval=dval*0.1;
                basicdata.stemp=String.format("%.1f",dval);
            }
        }
        // The total of the four PV powers; when the PV block is missing it is "0".
        dval=pow[0]+pow[1]+pow[2]+pow[3];
        basicdata.inputpower=String.format("%.0f",dval);
        Date now = new Date();
        // Formats the current time in the JVM's default time zone, using a new formatter on each
        // call.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        basicdata.updatetime = simpleDate.format(now);

    }
    /**
     * Turns eight 32-bit fault words into two dash-joined lists. Word k selects entries from
     * PubCal's k-th error and remark tables. On every call it overwrites basicdata.error and
     * errorremark, including with empty strings when no bit is set.
     */
    private void GetError(int[] data,int offset)
    {
        String phy="";
        String remark="";
        // Four big-endian bytes as one int. When the top byte is 0x80 or higher the product wraps
        // to a negative int, but toBinaryString prints a negative int as its 32-bit two's
        // complement. So 0x80,0,0,0 still gives "1000…0" and selects error1[0].
        int dval=(data[offset]*256+data[offset+1])*65536+data[offset+2]*256+data[offset+3];
        // Each word is padded to 32 characters, so character i stands for bit 31-i, as in
        // PubCal.GetKstar120dspError.
        String str=String.format("%32s",Integer.toBinaryString(dval)).replace(' ','0');
        for(int i=0;i<str.length();i++)
        {
            if(str.charAt(i)=='1')
            {
                // Each set bit adds a leading "-" and the table entry at index i, so bits are
                // listed from bit 31 down to bit 0.
                phy=phy+"-"+PubCal.error1[i];
                remark=remark+"-"+PubCal.remark1[i];
            }
        }
        // The next four bytes are the second word, matched against the second pair of tables; each
        // later word moves to the next pair the same way.
        dval=(data[offset+4]*256+data[offset+5])*65536+data[offset+6]*256+data[offset+7];
        str=String.format("%32s",Integer.toBinaryString(dval)).replace(' ','0');
        for(int i=0;i<str.length();i++)
        {
            if(str.charAt(i)=='1')
            {
                phy=phy+"-"+PubCal.error2[i];
                remark=remark+"-"+PubCal.remark2[i];
            }
        }
        dval=(data[offset+8]*256+data[offset+9])*65536+data[offset+10]*256+data[offset+11];
        str=String.format("%32s",Integer.toBinaryString(dval)).replace(' ','0');
        for(int i=0;i<str.length();i++)
        {
            if(str.charAt(i)=='1')
            {
                phy=phy+"-"+PubCal.error3[i];
                remark=remark+"-"+PubCal.remark3[i];
            }
        }
        dval=(data[offset+12]*256+data[offset+13])*65536+data[offset+14]*256+data[offset+15];
        str=String.format("%32s",Integer.toBinaryString(dval)).replace(' ','0');
        for(int i=0;i<str.length();i++)
        {
            if(str.charAt(i)=='1')
            {
                phy=phy+"-"+PubCal.error4[i];
                remark=remark+"-"+PubCal.remark4[i];
            }
        }
        dval=(data[offset+16]*256+data[offset+17])*65536+data[offset+18]*256+data[offset+19];
        str=String.format("%32s",Integer.toBinaryString(dval)).replace(' ','0');
        for(int i=0;i<str.length();i++)
        {
            if(str.charAt(i)=='1')
            {
                phy=phy+"-"+PubCal.error5[i];
                remark=remark+"-"+PubCal.remark5[i];
            }
        }
        dval=(data[offset+20]*256+data[offset+21])*65536+data[offset+22]*256+data[offset+23];
        str=String.format("%32s",Integer.toBinaryString(dval)).replace(' ','0');
        for(int i=0;i<str.length();i++)
        {
            if(str.charAt(i)=='1')
            {
                phy=phy+"-"+PubCal.error6[i];
                remark=remark+"-"+PubCal.remark6[i];
            }
        }
        dval=(data[offset+24]*256+data[offset+25])*65536+data[offset+26]*256+data[offset+27];
        str=String.format("%32s",Integer.toBinaryString(dval)).replace(' ','0');
        for(int i=0;i<str.length();i++)
        {
            if(str.charAt(i)=='1')
            {
                phy=phy+"-"+PubCal.error7[i];
                remark=remark+"-"+PubCal.remark7[i];
            }
        }
        dval=(data[offset+28]*256+data[offset+29])*65536+data[offset+30]*256+data[offset+31];
        str=String.format("%32s",Integer.toBinaryString(dval)).replace(' ','0');
        for(int i=0;i<str.length();i++)
        {
            if(str.charAt(i)=='1')
            {
                phy=phy+"-"+PubCal.error8[i];
                remark=remark+"-"+PubCal.remark8[i];
            }
        }
        // Removes the leading "-". For example, entries A and B give "-A-B", which becomes "A-B".
        // The remark list gets the same treatment, based on the error list's length.
        if(phy.length()>0) basicdata.error=phy.substring(1);
        else basicdata.error="";
        if(phy.length()>0) basicdata.errorremark=remark.substring(1);
        else basicdata.errorremark="";
    }
    /**
     * Queues a read request (function 3) for a known block address. ilen is the expected byte
     * count: TransReadMsg halves it into a register count, and GetTransReadMsg requires the
     * reply's byte count to equal it. Any other address gets ilen 0.
     */
    public void ReadValue(int addr)
    {
        MsgQueue dt=new MsgQueue();
        dt.iaddr=addr;
        dt.cmd=3;
        dt.bdata=null;
        dt.bread=true;
        switch (addr)
        {
            case 40000: dt.ilen=16; break;
            case 40200: dt.ilen=20; break;
            case 40400: dt.ilen=18; break;
            case 40500: dt.ilen=12; break;
            case 40600: dt.ilen=8; break;
            case 40700: dt.ilen=22; break;
            case 40800: dt.ilen=42; break;
            case 50000: dt.ilen=2; break;
            case 50057: case 50065: case 50066: dt.ilen=2; break;
            case 50049: case 50051: dt.ilen=4; break;
            case 50053: case 50054: dt.ilen=2; break;
            case 50058: dt.ilen=14; break;
            default: dt.ilen=0; break;
        }
        PushMsg(dt);
    }
    /**
     * Queues a write request. The payload is built from val according to the address range:
     * 30000..30006 use a single-register write, 50000..50066 carry single settings, and the
     * 40000..40800 blocks take "_"-separated field lists.
     */
    public void SetExpValue(int addr,String val)
    {
            MsgQueue dt=new MsgQueue();
            dt.iaddr=addr;
            dt.bread=false;
            // Single-register write (function 6) whose data is always 0x0001; val is not used for
            // these addresses.
            if((addr>=30000) && (addr<=30006))
            {
                dt.cmd=6;
                dt.ilen=2;
                dt.bdata=new  byte[2];
                dt.bdata[0]=0;
                dt.bdata[1]=1;
            }
            else if((addr>=50000) && (addr<=50066))
            {
                int i=0;
                dt.cmd=16;
                if(addr==50000)
                {
                    // Only the low byte of the parsed integer is sent; the high byte is fixed at
                    // 0.
                    i=Integer.parseInt(val);
                    dt.ilen=2;
                    dt.bdata=new  byte[2];
                    dt.bdata[0]=0;
                    dt.bdata[1]=(byte) i;
                }
                else if(addr==50049)
                {
                    // The value × 10, truncated, is sent as a 32-bit big-endian number. For
                    // example, "123.4" gives 1234, sent as bytes 0,0,4,210. GetTransReadMsg
                    // reverses this into "123.4".
                    i=(int)(Double.parseDouble(val)*10);
                    dt.ilen=4;
                    dt.bdata=new  byte[4];
                    dt.bdata[0]=(byte)((i/65536)/256);
                    dt.bdata[1]=(byte)((i/65536)%256);
                    dt.bdata[2]=(byte)((i%65536)/256);
                    dt.bdata[3]=(byte)((i%65536)%256);
                }
                else if(addr==50051)
                {
                    i=(int)(Double.parseDouble(val)*10);
                    dt.ilen=4;
                    dt.bdata=new  byte[4];
                    dt.bdata[0]=(byte)((i/65536)/256);
                    dt.bdata[1]=(byte)((i/65536)%256);
                    dt.bdata[2]=(byte)((i%65536)/256);
                    dt.bdata[3]=(byte)((i%65536)%256);
                }
                else if(addr==50058)
                {
                    dt.ilen=14;
                    // TransMsg copies ilen bytes from bdata, so the array from PubCal must hold at
                    // least 14 bytes.
                    dt.bdata=PubCal.StrTimetoRenacByte(val);
                }
                else if((addr==50053)||(addr==50054))
                {
                    dt.ilen=2;
                    dt.bdata=new  byte[2];
                    // The value × 10, truncated, goes into one big-endian word. For example, "5.5"
                    // gives 55, sent as bytes 0,55.
                    i=(int)(Double.parseDouble(val)*10);
                    dt.bdata[0]=(byte)(i/256);
                    dt.bdata[1]=(byte)(i%256);
                }
                else if((addr==50057) || (addr == 50065) || (addr == 50066))
                {
                    dt.ilen=2;
                    dt.bdata=new  byte[2];
                    i=Integer.parseInt(val);
                    dt.bdata[0]=(byte)(i/256);
                    dt.bdata[1]=(byte)(i%256);
                }

            }
            else
            {
                // Each block takes the same "_"-separated fields, in the same order and scaling,
                // that GetTransReadMsg produces for that address. A string read from the device
                // can therefore be edited and written back.
                if(addr==40000)
                {
                    dt.bdata=new byte[16];
                    dt.ilen=16;
                    String[] sp=val.split("_");
                    // On a wrong field count the method returns before PushMsg, so nothing is
                    // queued.
                    if(sp.length!=8) return;
                    dt.cmd=16;
                    int i=0;
                    int j=0;
                    for (String sval: sp)
                    {
                        j++;
                        // j is the field's 1-based position, and it picks the scale: fields 1–4
                        // are plain integers, 5–6 tenths and 7–8 hundredths.
                        if((j>=1) && (j<=4))
                        {
                            // A value is split high byte first. For example, 5000 is sent as
                            // 0x13,0x88.
                            int bval=Integer.parseInt(sval);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);
                        }
                        else if((j==5)||(j==6))
                        {
                            int bval=(int)(Double.parseDouble(sval)*10);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);
                        }
                        else if((j==7)||(j==8))
                        {
                            // Math.round is used here because decimal inputs are not exact in a
                            // double: 0.29 × 100 is 28.999999999999996, which would truncate to
                            // 28.
                            int bval=(int)Math.round(Double.parseDouble(sval)*100);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);
                        }
                    }
                }
                else if(addr==40200)
                {
                    dt.bdata=new byte[20];
                    dt.ilen=20;
                    String[] sp=val.split("_");
                    if(sp.length!=14) return;
                    dt.cmd=16;
                    int i=0;
                    int pos=0;
                    int j=0;
                    for (String sval: sp)
                    {
                        j++;
                        // Fields 1–5 are flags packed into one word, with field k setting bit k-1
                        // only when it equals 1. For example, "1_0_1_0_0" gives 5, sent as 0,5.
                        // The word is emitted only when field 5 is reached.
                        if(j==1)
                        {
                            if(Integer.parseInt(sval)==1) pos =1;
                        }
                        else if(j==2)
                        {
                            if(Integer.parseInt(sval)==1) pos =pos+2;
                        }
                        else if(j==3)
                        {
                            if(Integer.parseInt(sval)==1) pos =pos+4;
                        }
                        else if(j==4)
                        {
                            if(Integer.parseInt(sval)==1) pos =pos+8;
                        }
                        else if(j==5)
                        {
                            if(Integer.parseInt(sval)==1) pos =pos+16;
                            dt.bdata[i++]=(byte)0;
                            dt.bdata[i++]=(byte)pos;
                        }
                        else if((j==6)||(j==8)||(j==10)||(j==12)||(j==14))
                        {
                            // Even-numbered fields undo the read's × 0.1 by multiplying by 10.
                            // Odd-numbered fields undo the read's × 10.0 by dividing by 10, so
                            // "1200" is sent as 120.
                            int bval=(int)(Double.parseDouble(sval)*10);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);
                        }
                        else if((j==7)||(j==9)||(j==11)||(j==13))
                        {
                            int bval=(int)(Double.parseDouble(sval)/10);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);
                        }

                    }
                }
                else if(addr==40400)
                {
                    dt.bdata=new byte[18];
                    dt.ilen=18;
                    String[] sp=val.split("_");
                    if(sp.length!=12) return;
                    dt.cmd=16;
                    int i=0;
                    int pos=0;
                    int j=0;
                    for (String sval: sp)
                    {
                        j++;
                        if(j==1)
                        {
                            // Fields 1–4 form a 4-bit flag word, written out once field 4 is read;
                            // the eight value fields follow as 9 words in total, or 18 bytes.
                            if(Integer.parseInt(sval)==1) pos =1;
                        }
                        else if(j==2)
                        {
                            if(Integer.parseInt(sval)==1) pos =pos+2;
                        }
                        else if(j==3)
                        {
                            if(Integer.parseInt(sval)==1) pos =pos+4;
                        }
                        else if(j==4)
                        {
                            if(Integer.parseInt(sval)==1) pos =pos+8;
                            dt.bdata[i++]=(byte)0;
                            dt.bdata[i++]=(byte)pos;
                        }
                        else if((j==5)||(j==7)||(j==9)||(j==11))
                        {
                            // Odd-numbered fields are in hundredths and rounded; even-numbered
                            // fields divide by 10, matching the read's × 10.0.
                            int bval=(int)Math.round(Double.parseDouble(sval)*100);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);
                        }
                        else if((j==6)||(j==8)||(j==10)||(j==12))
                        {
                            int bval=(int)(Double.parseDouble(sval)/10);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);
                        }

                    }
                }
                else if(addr==40500)
                {
                    dt.bdata=new byte[12];
                    dt.ilen=12;
                    String[] sp=val.split("_");
                    if(sp.length!=7) return;
                    dt.cmd=16;
                    int i=0;
                    int pos=0;
                    int j=0;
                    for (String sval: sp)
                    {
                        j++;
                        if(j==1)
                        {
                            // Two flag bits form the first word. The remaining five fields are
                            // plain integers, giving 6 words, or 12 bytes.
                            if(Integer.parseInt(sval)==1) pos =1;
                        }
                        else if(j==2)
                        {
                            if(Integer.parseInt(sval)==1) pos =pos+2;
                            dt.bdata[i++]=(byte)0;
                            dt.bdata[i++]=(byte)pos;
                        }
                        else
                        {
                            int bval=Integer.parseInt(sval);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);
                        }
                    }
                }
                else if(addr==40600)
                {
                    dt.bdata=new byte[8];
                    dt.ilen=8;
                    String[] sp=val.split("_");
                    if(sp.length!=4) return;
                    dt.cmd=16;
                    int i=0;
                    // All four fields are parsed as integers, including fields 1 and 3, which
                    // GetTransReadMsg prints as the flag digits "0" or "1".
                    for (String sval: sp)
                    {
                        int bval=Integer.parseInt(sval);
                        dt.bdata[i++]=(byte)(bval/256);
                        dt.bdata[i++]=(byte)(bval%256);
                    }
                }
                else if(addr==40700)
                {
                    dt.bdata=new byte[22];
                    dt.ilen=22;
                    String[] sp=val.split("_");
                    if(sp.length!=11) return;
                    dt.cmd=16;
                    int i=0;
                    int j=0;
                    for (String sval: sp)
                    {
                        j++;
                        // Fields 2, 4 and 5 are read in hundredths, so they are scaled by 100 with
                        // rounding; the other eight fields are integers.
                        if((j==2)||(j==4)||(j==5)) {
                            int bval=(int)Math.round(Double.parseDouble(sval)*100);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);

                        }
                        else
                        {
                            int bval=Integer.parseInt(sval);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);
                        }
                    }
                }
                else if(addr==40800)
                {
                    // 21 fields, as GetTransReadMsg gives them for this block.
                    dt.bdata=new byte[42];
                    dt.ilen=42;
                    String[] sp=val.split("_");
                    if(sp.length!=21) return;
                    dt.cmd=16;
                    int i=0;
                    int j=0;
                    for (String sval: sp)
                    {
                        j++;
                        // These are the seven fields GetTransReadMsg prints with two decimals; the
                        // rest are integers.
                        if((j==2)||(j==3)||(j==4)||(j==6)||(j==8)||(j==10)||(j==20)) {
                            int bval=(int)Math.round(Double.parseDouble(sval)*100);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);

                        }
                        else
                        {
                            int bval=Integer.parseInt(sval);
                            dt.bdata[i++]=(byte)(bval/256);
                            dt.bdata[i++]=(byte)(bval%256);
                        }
                    }
                }
            }
            // Every path that did not return early queues its request. That includes addresses in
            // 50000..50066 that match no branch, which are queued with cmd 16 but no payload
            // assigned here.
            PushMsg(dt);
    }
    public  synchronized void PushMsg(MsgQueue data)
    {
        que.add(data);
    }
    /**
     * poll() returns null when the queue is empty, so the consumer must check for null.
     */
    public synchronized MsgQueue PopMsg()
    {
        return que.poll();
    }
    /**
     * Builds an 8-byte read frame: address, function 3, start register (big-endian), register
     * count, and CRC. For example, address 40000 with ilen 16 gives 01 03 9C 40 00 08 followed by
     * the CRC. Any cmd other than 3 returns null.
     */
    public  byte[] TransReadMsg(MsgQueue queue)
    {
        byte[] sendbytes=null;
        if(queue.cmd==3)
        {
            sendbytes = new byte[8];
            sendbytes[0]= comaddr;
            sendbytes[1]=(byte)queue.cmd;
            sendbytes[2]=(byte)(queue.iaddr/256);
            sendbytes[3]= (byte)(queue.iaddr%256);
            int len=queue.ilen/2;
            sendbytes[4]=(byte)(len/256);
            sendbytes[5]=(byte)(len%256);
            // The CRC covers bytes 0..5 and is written into bytes 6 and 7.
            crc16(6,sendbytes);
        }
        return sendbytes;
    }
    /**
     * Builds a write frame. Function 16 is laid out as address, function, start register, register
     * count, byte count, data and CRC, so ilen 8 gives 17 bytes. Function 6 is address, function,
     * register, two data bytes and CRC, 8 bytes in all. Any other cmd returns null.
     */
    public byte[] TransMsg(MsgQueue queue)
    {
        byte[] sendbytes=null;
        if(queue.cmd==16)
        {
            sendbytes = new byte[9+queue.ilen];
            sendbytes[0]=comaddr;
            sendbytes[1]=(byte)queue.cmd;
            sendbytes[2]= (byte)(queue.iaddr/256);
            sendbytes[3]= (byte)(queue.iaddr%256);
            int len=queue.ilen/2;
            sendbytes[4]=(byte)(len/256);
            sendbytes[5]=(byte)(len%256);
            sendbytes[6]=(byte)queue.ilen;
            // bdata must hold at least ilen bytes, or arraycopy throws.
            System.arraycopy(queue.bdata,0,sendbytes,7,queue.ilen);
            crc16(7+queue.ilen,sendbytes);
        }
        else if(queue.cmd==6)
        {
            sendbytes = new byte[6+queue.ilen];
            sendbytes[0]=comaddr;
            sendbytes[1]=(byte)queue.cmd;
            sendbytes[2]= (byte)(queue.iaddr/256);
            sendbytes[3]= (byte)(queue.iaddr%256);
            System.arraycopy(queue.bdata,0,sendbytes,4,queue.ilen);
            crc16(4+queue.ilen,sendbytes);
        }
        return sendbytes;
    }
    /**
     * Decodes a read reply into the "_"-joined string that SetExpValue accepts for the same
     * address. It returns "" for an exception reply, a byte-count mismatch or an unknown address.
     */
    public String GetTransReadMsg(byte[] bs,MsgQueue queue)
    {
        String val="";
        // 0x83 is function 3 with its high bit set, which marks an exception reply carrying no
        // register data.
        if(bs[1]==(byte)0x83)
        {
            return "";
        }
        // bs[2] is a signed byte. Every byte count ReadValue assigns is below 128, so a matching
        // reply compares equal.
        if(bs[2]!=queue.ilen) return "";
        int idata[]=new int[bs.length];
        for(int i=0;i<bs.length;i++) idata[i]=bs[i]&0xff;
        switch(queue.iaddr)
        {
            case 40000:
                val=String.format("%d_",idata[3]*256+idata[4]);
                val=val+String.format("%d_",idata[5]*256+idata[6]);
                val=val+String.format("%d_",idata[7]*256+idata[8]);
                val=val+String.format("%d_",idata[9]*256+idata[10]);
                val=val+String.format("%.1f_",(idata[11]*256+idata[12])*0.1);
                val=val+String.format("%.1f_",(idata[13]*256+idata[14])*0.1);
                val=val+String.format("%.2f_",(idata[15]*256+idata[16])*0.01);
                val=val+String.format("%.2f",(idata[17]*256+idata[18])*0.01);
                break;
            case 40200:
                // Bits 0..4 of the first word are printed in order as "1" or "0". For example,
                // word 0x0005 gives "1_0_1_0_0_".
                int flag=(idata[3]*256+idata[4]) % 2;
                if(flag==1) val="1_"; else val="0_";
                flag=((idata[3]*256+idata[4])>>1) % 2;
                if(flag==1) val=val+"1_"; else val=val+"0_";
                flag=((idata[3]*256+idata[4])>>2) % 2;
                if(flag==1) val=val+"1_"; else val=val+"0_";
                flag=((idata[3]*256+idata[4])>>3) % 2;
                if(flag==1) val=val+"1_"; else val=val+"0_";
                flag=((idata[3]*256+idata[4])>>4) % 2;
                if(flag==1) val=val+"1_"; else val=val+"0_";
                val=val+String.format("%.1f_",(idata[5]*256+idata[6])*0.1);
                // The × 10.0 values print as whole numbers; SetExpValue divides by 10 to turn them
                // back into register values.
                val=val+String.format("%.0f_",(idata[7]*256+idata[8])*10.0);
                val=val+String.format("%.1f_",(idata[9]*256+idata[10])*0.1);
                val=val+String.format("%.0f_",(idata[11]*256+idata[12])*10.0);
                val=val+String.format("%.1f_",(idata[13]*256+idata[14])*0.1);
                val=val+String.format("%.0f_",(idata[15]*256+idata[16])*10.0);
                val=val+String.format("%.1f_",(idata[17]*256+idata[18])*0.1);
                val=val+String.format("%.0f_",(idata[19]*256+idata[20])*10.0);
                val=val+String.format("%.1f",(idata[21]*256+idata[22])*0.1);
                break;
            case 40400:
                flag=(idata[3]*256+idata[4]) % 2;
                if(flag==1) val="1_"; else val="0_";
                flag=((idata[3]*256+idata[4])>>1) % 2;
                if(flag==1) val=val+"1_"; else val=val+"0_";
                flag=((idata[3]*256+idata[4])>>2) % 2;
                if(flag==1) val=val+"1_"; else val=val+"0_";
                flag=((idata[3]*256+idata[4])>>3) % 2;
                if(flag==1) val=val+"1_"; else val=val+"0_";
                // In this block the flag word holds four bits, and the values alternate between
                // hundredths and × 10 wholes.
                val=val+String.format("%.2f_",(idata[5]*256+idata[6])*0.01);
                val=val+String.format("%.0f_",(idata[7]*256+idata[8])*10.0);
                val=val+String.format("%.2f_",(idata[9]*256+idata[10])*0.01);
                val=val+String.format("%.0f_",(idata[11]*256+idata[12])*10.0);
                val=val+String.format("%.2f_",(idata[13]*256+idata[14])*0.01);
                val=val+String.format("%.0f_",(idata[15]*256+idata[16])*10.0);
                val=val+String.format("%.2f_",(idata[17]*256+idata[18])*0.01);
                val=val+String.format("%.0f",(idata[19]*256+idata[20])*10.0);
                break;
            case 40500:
                flag=(idata[3]*256+idata[4]) % 2;
                if(flag==1) val="1_"; else val="0_";
                flag=((idata[3]*256+idata[4])>>1) % 2;
                if(flag==1) val=val+"1_"; else val=val+"0_";
                val=val+String.format("%d_",(idata[5]*256+idata[6]));
                val=val+String.format("%d_",(idata[7]*256+idata[8]));
                val=val+String.format("%d_",(idata[9]*256+idata[10]));
                val=val+String.format("%d_",(idata[11]*256+idata[12]));
                val=val+String.format("%d",(idata[13]*256+idata[14]));
                break;
            case 40600:
                flag=(idata[3]*256+idata[4]) % 2;
                if(flag==1) val="1_"; else val="0_";
                val=val+String.format("%d_",(idata[5]*256+idata[6]));
                flag=(idata[7]*256+idata[8]) % 2;
                if(flag==1) val=val+"1_"; else val=val+"0_";
                val=val+String.format("%d",(idata[9]*256+idata[10]));
                break;
            case 40700:
                val=String.format("%d_",(idata[3]*256+idata[4]));
                val=val+String.format("%.2f_",(idata[5]*256+idata[6])*0.01);
                val=val+String.format("%d_",(idata[7]*256+idata[8]));
                val=val+String.format("%.2f_",(idata[9]*256+idata[10])*0.01);
                val=val+String.format("%.2f_",(idata[11]*256+idata[12])*0.01);
                val=val+String.format("%d_",(idata[13]*256+idata[14]));
                val=val+String.format("%d_",(idata[15]*256+idata[16]));
                val=val+String.format("%d_",(idata[17]*256+idata[18]));
                val=val+String.format("%d_",(idata[19]*256+idata[20]));
                val=val+String.format("%d_",(idata[21]*256+idata[22]));
                val=val+String.format("%d",(idata[23]*256+idata[24]));
                break;
            case 40800:
                val=String.format("%d_",(idata[3]*256+idata[4]));
                val=val+String.format("%.2f_",(idata[5]*256+idata[6])*0.01);
                val=val+String.format("%.2f_",(idata[7]*256+idata[8])*0.01);
                val=val+String.format("%.2f_",(idata[9]*256+idata[10])*0.01);
                val=val+String.format("%d_",(idata[11]*256+idata[12]));
                val=val+String.format("%.2f_",(idata[13]*256+idata[14])*0.01);
                val=val+String.format("%d_",(idata[15]*256+idata[16]));
                val=val+String.format("%.2f_",(idata[17]*256+idata[18])*0.01);
                val=val+String.format("%d_",(idata[19]*256+idata[20]));
                val=val+String.format("%.2f_",(idata[21]*256+idata[22])*0.01);
                val=val+String.format("%d_",(idata[23]*256+idata[24]));
                val=val+String.format("%d_",(idata[25]*256+idata[26]));
                val=val+String.format("%d_",(idata[27]*256+idata[28]));
                val=val+String.format("%d_",(idata[29]*256+idata[30]));
                val=val+String.format("%d_",(idata[31]*256+idata[32]));
                val=val+String.format("%d_",(idata[33]*256+idata[34]));
                val=val+String.format("%d_",(idata[35]*256+idata[36]));
                val=val+String.format("%d_",(idata[37]*256+idata[38]));
                val=val+String.format("%d_",(idata[39]*256+idata[40]));
                val=val+String.format("%.2f_",(idata[41]*256+idata[42])*0.01);
                val=val+String.format("%d",(idata[43]*256+idata[44]));
                // Sets ilen back to the 42 bytes ReadValue assigned for this block.
                queue.ilen = 42;
                break;
            case 50000:
                val=String.format("%d",(idata[3]*256+idata[4]));
                break;
            case 50049: case 50051:
                // The 256.0 makes the 32-bit value a double before it is scaled. For example,
                // bytes 0,0,4,210 give 1234, printed as "123.4".
                val=String.format("%.1f",((idata[3]*256.0+idata[4])*65536.0+idata[5]*256+idata[6])*0.1);
                break;
            case 50057: case 50065: case 50066:
                val=String.format("%d",(idata[3]*256+idata[4]));
                break;
            case 50053: case 50054:
                val=String.format("%.1f",(idata[3]*256+idata[4])*0.1);
                break;
            case 50058:
                // PubCal parses the time starting at data index 3.
                val=PubCal.GetRenacTime(idata,3);
                break;
            default:
                // An unrecognised address clears ilen and returns the empty string.
                queue.ilen=0;
                break;
        }

        return val;
    }
    /**
     * Accepts a write reply only when its function byte echoes the request's code. An exception
     * reply has the high bit set, so it is negative as a signed byte and fails the check. Any cmd
     * other than 6 or 16 is rejected.
     */
    public boolean GetTransWriteMsg(byte[] bs,MsgQueue queue)
    {
        if(queue.cmd==16)
        {
            if(bs[1]!=16) return false;
        }
        else if(queue.cmd==6)
        {
            if(bs[1]!=6) return false;
        }
        else return false;
        return true;
    }
    /**
     * Computes the CRC-16 used by Modbus RTU (start 0xFFFF, reflected polynomial 0xA001) over
     * buf[0..len-1]. It writes the low byte at buf[len] and the high byte at buf[len+1], so buf
     * needs at least len+2 bytes.
     */
    public  static void crc16(int len,byte[] buf) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (buf[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) == 1) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        buf[len] = (byte) (crc & 0xFF);
        buf[len+1] = (byte) (crc >> 8);
    }
    /**
     * Runs the same calculation without writing anything and returns the CRC with its high byte in
     * the upper half. For example, a CRC of 0x1234 gives 18 × 256 + 52 = 0x1234.
     */
    public static short checkcrc16(int len,byte[] buf)
    {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (buf[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) == 1) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        short hibyte=(byte) (crc>>8);
        short lowbyte=(byte)(crc & 0xFF);
        return (short)(256*hibyte+lowbyte);
    }
}
