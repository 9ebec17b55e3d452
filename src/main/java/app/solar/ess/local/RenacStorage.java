/*
 * Speaks a Modbus RTU style serial protocol to a storage device: it queues read and write
 * requests, frames them with a CRC, and turns replies into readings or '_'-separated setting
 * strings. ReadValue and SetExpValue build MsgQueue entries and add them to a FIFO through
 * PushMsg. PopMsg hands them out in order, TransReadMsg frames function-3 reads, TransMsg frames
 * function-6 and function-16 writes, and GetTransReadMsg or GetTransWriteMsg read the reply
 * against the same entry. Separately, TransInfo decodes polled function-3 replies by their byte
 * count into the shared basicdata object, which only TransId1 creates, so its reply must be
 * decoded before the others. The stostyle field changes the size and layout of the 20007 and 20100
 * blocks. For the function-16 blocks other than 20001, the read formatting and the write scaling
 * mirror each other, so a returned string can be edited and written back.
 */
package app.solar.ess.local;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class RenacStorage {
    /**
     * Shared decoded state. TransId1 creates it when it is null and fills the name and serial.
     * TransId2 and the three TransRunValue methods write into the existing object without creating
     * it, so a reply for any of them that is decoded before the first TransId1 reply dereferences
     * null.
     */
    public RenacStorageData basicdata;
    /**
     * Chooses between two register layouts. With 0, the 20007 and 20100 reads are shorter and
     * GetTransReadMsg takes one off the third 20007 value. With any other value, those blocks are
     * longer and no adjustment is made. TransId1 also copies it into basicdata.
     */
    public int stostyle;
    /**
     * Pending requests in arrival order. ReadValue and SetExpValue add to the tail through
     * PushMsg, and PopMsg takes from the head. LinkedList is not synchronized itself, so both
     * methods lock this object.
     */
    public Queue<MsgQueue> que=new LinkedList<MsgQueue>();
    /**
     * Placed in byte 0 of every frame that TransReadMsg and TransMsg build, so changing it
     * redirects all later requests.
     */
    public byte comaddr = 1;    //设备通讯地址
    public byte[] sea_module = {(byte)0xAA,(byte)0x55,0x01,0x00,0x00,(byte)0xFE,0x15,0x00,0x00,0x02,0x13};
    public byte[] re_id1={0x01,0x03,0x27,0x10,0x00,0x70,0x4f,0x5f};
    public byte[] re_id2={0x01,0x03,0x27,(byte)0x80,0x00,0x46,(byte)0xcf,0x64};
    public byte[] re_data1={0x01,0x03,0x2a,(byte)0xf8,0x00,0x4c,(byte)0xcd,(byte)0xd6};
    public byte[] re_data2={0x01,0x03,0x36,(byte)0xb0,0x00,0x1b,0x0b,(byte)0xae};
    public byte[] re_data3={0x01,0x03,0x2a,(byte)0xf8,0x00,0x72,0x4c,0x06};
    /**
     * Decodes a function-3 reply and chooses the decoder from the byte-count byte data[2], because
     * each polled block has a distinct length: 224 goes to TransId1, 140 to TransId2, 152 to
     * TransRunValue1, 228 to TransRunValue3 and 54 to TransRunValue2. Returns true for every
     * function-3 frame, even when no count matches and nothing is decoded. Returns false for null
     * or any other function code. The frame must have at least three bytes, and its CRC is not
     * checked here.
     */
    public boolean TransInfo(byte[] frame)
    {
        if (frame==null)
            return false;
        // Work on an int copy so the decoders can rewrite entries, as TransId1 does, without
        // touching the caller's frame.
        int[] data=new int[frame.length];
        for(int i=0;i<frame.length;i++)
        {
            data[i] = frame[i] & 255;  //转为无符号数
        }
        // data[1] is the function code. Replies to other functions, and the 0x83 exception reply
        // to a read, return false without decoding.
        if(data[1]==3) {
            // The case values are byte counts, twice the register count: 0x98 is 152 bytes, or 76
            // registers, so the payload runs from index 3 to 154 and the CRC follows.
            switch (data[2]) {
                case 0xe0:
                    TransId1(data);
                    break;
                case 0x36:
                    TransRunValue2(data);
                    break;
                case 0x98:
                    TransRunValue1(data);
                    break;
                case 0x8c:
                    TransId2(data);
                    break;
                case 0xe4:
                    TransRunValue3(data);
                    break;
            }
            return true;
        }
        return false;
    }
    /**
     * 基本信息1
     */
    void TransId1(int[] data)
    {
        // This is the only place basicdata is created. A later TransId1 reply reuses and
        // overwrites the same object, so values from the other blocks persist across
        // identification updates.
        if (this.basicdata==null)
            this.basicdata=new RenacStorageData();
        this.basicdata.stostyle=this.stostyle;
        // Zero bytes become spaces (32) across the whole array so that trim() can strip zero
        // padding. For example, the bytes 'A','B',0,0 read as "AB  " and trim to "AB". The header
        // and CRC bytes are rewritten too, but only offsets 3 to 66 are read afterwards.
        for (int i=0;i<data.length;i++)
        {
            if (data[i]==0)
                data[i]=32;
        }

        // String(int[],offset,count) treats each int as a code point, so bytes 3 to 34 become 32
        // characters one for one, and bytes 0x80 to 0xFF map into the Latin-1 range.
        this.basicdata.modulename=new String(data,3, 32);
        this.basicdata.modulename=this.basicdata.modulename.trim();
        // The next 32 bytes, offsets 35 to 66, hold the serial field. A 224-byte payload ends at
        // index 226, so both reads stay inside the frame.
        this.basicdata.sn=new String(data,35, 32);
        this.basicdata.sn=this.basicdata.sn.trim();
    }
    /**
     * Decodes six 16-bit version words near the end of the 140-byte block. Positions are written
     * 1-based, so 132 - 1 is array index 131, which is payload byte 128 or register 64. Each word
     * is big-endian, high byte first, and is shown with two decimals after a V: bytes 0x01,0x2C
     * give 300 and "V3.00". basicdata must already exist.
     */
    void TransId2(int[] data)
    {
        {
            // A raw value of 7 prints as "V0.07". The division by 100 is always formatted to two
            // places, so 1000 gives "V10.00".
            int temp = data[132 - 1] * 256 + data[133 - 1];
            double temp1 = temp * 1.0 / 100.0;
            this.basicdata.invm_ver = String.format("V%.2f", temp1);
        }
        {//数据信息
            int temp = data[134 - 1] * 256 + data[135 - 1];
            double temp1 = temp * 1.0 / 100.0;
            this.basicdata.invs_ver = String.format("V%.2f", temp1);
        }
        {//数据信息
            int temp = data[136 - 1] * 256 + data[137 - 1];
            double temp1 = temp * 1.0 / 100.0;
            this.basicdata.hmi_ver = String.format("V%.2f", temp1);
        }
        {//数据信息
            int temp = data[138 - 1] * 256 + data[139 - 1];
            double temp1 = temp * 1.0 / 100.0;
            this.basicdata.bmsm_ver = String.format("V%.2f", temp1);
        }
        {//数据信息
            int temp = data[140 - 1] * 256 + data[141 - 1];
            double temp1 = temp * 1.0 / 100.0;
            this.basicdata.bmss_ver = String.format("V%.2f", temp1);
        }
        {//数据信息
            // Indexes 141 and 142 are the last two payload bytes of a 140-byte block, whose
            // payload spans indexes 3 to 142. Reading further would run into the CRC.
            int temp = data[142 - 1] * 256 + data[143 - 1];
            double temp1 = temp * 1.0 / 100.0;
            this.basicdata.pro_ver = String.format("V%.2f", temp1);
        }

    }
    /**
     * Decodes the 152-byte (76-register) status block into basicdata as formatted strings.
     * Register n sits at byte 3+2n, so offsets 3 to 57 are registers 0 to 27, offsets 83 and 85
     * are registers 40 and 41, offsets 115 to 121 are registers 56 to 59, and the fault words
     * start at offset 123 (register 60). The last argument to PubCal.CalDouble pairs with the
     * decimals printed: 10 with %.1f, 100 with %.2f and 1 with %.0f. Keep each pair together when
     * a field moves.
     */
    private  void TransRunValue1(int[] data)
    {
        {
            // The fourth argument is chosen per field. In this block it is false only for gridvol,
            // gridfre, epspower, epsfre, soc and soh, and true for the rest. TransRunValue3 keeps
            // the same choice for the fields the two blocks share.
            double temp1= PubCal.CalDouble(data,3,2,true,10);
            basicdata.pv1vol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,5,2,true,10);
            basicdata.pv1cur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,7,2,true,1);
            basicdata.pv1power=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,9,2,true,10);
            basicdata.pv2vol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,11,2,true,10);
            basicdata.pv2cur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,13,2,true,1);
            basicdata.pv2power=String.format("%.0f",temp1);
        }
        {
            // Offsets 15 to 33 are used only by this decoder. TransRunValue3 sets the same grid,
            // inverter, EPS, meter and load fields from offsets 155 to 230 instead.
            double temp1= PubCal.CalDouble(data,15,2,false,10);
            basicdata.gridvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,17,2,true,10);
            basicdata.invcur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,19,2,true,1);
            basicdata.invpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,21,2,false,100);
            basicdata.gridfre=String.format("%.2f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,23,2,true,10);
            basicdata.epsvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,25,2,true,10);
            basicdata.epscur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,27,2,false,1);
            basicdata.epspower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,29,2,false,100);
            basicdata.epsfre=String.format("%.2f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,31,2,true,1);
            basicdata.meterpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,33,2,true,1);
            basicdata.loadpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,35,2,true,10);
            basicdata.inttemp=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,37,2,true,10);
            basicdata.chargertemp=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,39,2,true,10);
            basicdata.boosttemp=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,41,2,true,10);
            basicdata.invtemp=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,43,2,true,10);
            basicdata.batteryvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,45,2,true,10);
            basicdata.batterycur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,47,2,true,1);
            basicdata.batterypower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,49,2,true,10);
            basicdata.bmsvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,51,2,true,10);
            basicdata.bmscur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,53,2,true,10);
            basicdata.bmstemp=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,55,2,false,1);
            basicdata.soc=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,57,2,false,1);
            basicdata.soh=String.format("%.0f",temp1);
        }
        {
            // Status words are read as whole numbers with CalInt and turned into text by PubCal
            // lookup helpers. Offsets 59 to 82 and 87 to 114 are not decoded.
            int temp1= PubCal.CalInt(data,83,2);
            basicdata.batterystatus=PubCal.GetRenacStorageBatteryState(temp1);
        }
        {
            int temp1= PubCal.CalInt(data,85,2);
            basicdata.cycletime=String.format("%d",temp1);
        }
        {
            int temp1= PubCal.CalInt(data,115,2);
            basicdata.ahnum=String.format("%d",temp1);
        }
        {
            int temp1= PubCal.CalInt(data,117,2);
            basicdata.invstate=PubCal.GetRenacStorageState(temp1);
        }
        {
            int temp1= PubCal.CalInt(data,119,2);
            basicdata.bmsstate=PubCal.GetRenacStorageBmsState(temp1);
        }
        {
            int temp1= PubCal.CalInt(data,121,2);
            basicdata.meterstate=PubCal.GetRenacStorageMeterState(temp1);
        }
        {
            // GetError reads the fault words from offset 123 to 142, well inside this payload,
            // which ends at index 154.
            basicdata.alarm=GetError(data,123);
        }
    }
    /**
     * Decodes the 54-byte energy block. Each quantity is a 4-byte total followed by a 2-byte daily
     * value, giving nine pairs of six bytes from offset 3 to 56. Every value is read with false
     * and 10 and printed with one decimal. This is the only decoder that sets updatetime, so that
     * stamp reflects the last energy block, not the last status block.
     */
    private void TransRunValue2(int[] data)
    {
        {
            // The total at offsets 3 to 6 spans two registers. Its daily partner starts right
            // after it at 7, and each following pair starts six bytes later: 9/13, 15/19, and so
            // on.
            double temp1= PubCal.CalDouble(data,3,4,false,10);
            basicdata.pvtotalenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,7,2,false,10);
            basicdata.pvtodayenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,9,4,false,10);
            basicdata.chtotalenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,13,2,false,10);
            basicdata.chtodayenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,15,4,false,10);
            basicdata.dischtotalenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,19,2,false,10);
            basicdata.dischtodayenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,21,4,false,10);
            basicdata.feedintotalenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,25,2,false,10);
            basicdata.feedintodayenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,27,4,false,10);
            basicdata.consumtotalenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,31,2,false,10);
            basicdata.consumtodayenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,33,4,false,10);
            basicdata.outputtotalenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,37,2,false,10);
            basicdata.outputtodayenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,39,4,false,10);
            basicdata.inputtotalenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,43,2,false,10);
            basicdata.inputtodayenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,45,4,false,10);
            basicdata.loadtotalenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,49,2,false,10);
            basicdata.loadtodayenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,51,4,false,10);
            basicdata.epstotalenergy=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,55,2,false,10);
            basicdata.epstodayenergy=String.format("%.1f",temp1);
        }
        {
            // A new SimpleDateFormat is made on each call, so no formatter is shared;
            // SimpleDateFormat is not thread-safe. The stamp is the local clock at decode time,
            // not a value from the frame.
            Date n = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            basicdata.updatetime=format.format(n);
        }

    }
    /**
     * Decodes the 228-byte (114-register) status block. It fills the same fields as TransRunValue1
     * from the same offsets (3 to 13, 35 to 57, 83, 85 and 115 to 123) but skips 15 to 33. It
     * takes the grid, inverter, EPS, meter and load values from offsets 155 to 230, with r, s and
     * t variants and a fourth total word for each meter and for load. TransInfo chooses between
     * the two status decoders by reply length, not by stostyle.
     */
    private void TransRunValue3(int[] data)
    {
        {
            double temp1= PubCal.CalDouble(data,3,2,true,10);
            basicdata.pv1vol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,5,2,true,10);
            basicdata.pv1cur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,7,2,true,1);
            basicdata.pv1power=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,9,2,true,10);
            basicdata.pv2vol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,11,2,true,10);
            basicdata.pv2cur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,13,2,true,1);
            basicdata.pv2power=String.format("%.0f",temp1);
        }
        {
            // The offsets match TransRunValue1 from here to the fault words, so a change to one
            // layout needs the same change in the other.
            double temp1= PubCal.CalDouble(data,35,2,true,10);
            basicdata.inttemp=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,37,2,true,10);
            basicdata.chargertemp=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,39,2,true,10);
            basicdata.boosttemp=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,41,2,true,10);
            basicdata.invtemp=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,43,2,true,10);
            basicdata.batteryvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,45,2,true,10);
            basicdata.batterycur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,47,2,true,1);
            basicdata.batterypower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,49,2,true,10);
            basicdata.bmsvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,51,2,true,10);
            basicdata.bmscur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,53,2,true,10);
            basicdata.bmstemp=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,55,2,false,1);
            basicdata.soc=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,57,2,false,1);
            basicdata.soh=String.format("%.0f",temp1);
        }
        {
            int temp1= PubCal.CalInt(data,83,2);
            basicdata.batterystatus=PubCal.GetRenacStorageBatteryState(temp1);
        }
        {
            int temp1= PubCal.CalInt(data,85,2);
            basicdata.cycletime=String.format("%d",temp1);
        }
        {
            int temp1=PubCal.CalInt(data,115,2);
            basicdata.ahnum=String.format("%d",temp1);
        }
        {
            int temp1= PubCal.CalInt(data,117,2);
            basicdata.invstate=PubCal.GetRenacStorageState(temp1);
        }
        {
            int temp1= PubCal.CalInt(data,119,2);
            basicdata.bmsstate=PubCal.GetRenacStorageBmsState(temp1);
        }
        {
            int temp1= PubCal.CalInt(data,121,2);
            basicdata.meterstate=PubCal.GetRenacStorageMeterState(temp1);
        }
        {
            basicdata.alarm=GetError(data,123);
        }
        {
            // Register 76 (offset 155) onward. From here, gridvol, invcur, invpower, gridfre,
            // epsvol, epscur, epspower, epsfre, meterpower and loadpower come from these offsets
            // instead of the ones TransRunValue1 uses.
            double temp1= PubCal.CalDouble(data,155,2,false,10);
            basicdata.gridvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,157,2,false,10);
            basicdata.gridsvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,159,2,false,10);
            basicdata.gridtvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,161,2,true,10);
            basicdata.invcur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,163,2,true,10);
            basicdata.invscur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,165,2,true,10);
            basicdata.invtcur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,167,2,true,1);
            basicdata.invpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,169,2,true,1);
            basicdata.invspower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,171,2,true,1);
            basicdata.invtpower=String.format("%.0f",temp1);
        }
        {
            // The frequencies keep false and 100 with two decimals, as in TransRunValue1.
            double temp1= PubCal.CalDouble(data,173,2,false,100);
            basicdata.gridfre=String.format("%.2f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,175,2,false,100);
            basicdata.gridsfre=String.format("%.2f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,177,2,false,100);
            basicdata.gridtfre=String.format("%.2f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,179,2,true,10);
            basicdata.epsvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,181,2,true,10);
            basicdata.epssvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,183,2,true,10);
            basicdata.epstvol=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,185,2,true,10);
            basicdata.epscur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,187,2,true,10);
            basicdata.epsscur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,189,2,true,10);
            basicdata.epstcur=String.format("%.1f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,191,2,false,1);
            basicdata.epspower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,193,2,false,1);
            basicdata.epsspower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,195,2,false,1);
            basicdata.epstpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,197,2,false,100);
            basicdata.epsfre=String.format("%.2f",temp1);
        }
        {
            // Each meter is a group of four words: r, s and t first, then the value stored in the
            // field without a suffix. The first meter is at 199 to 205, meter2 at 207 to 213 and
            // meter3 at 215 to 221.
            double temp1= PubCal.CalDouble(data,199,2,true,1);
            basicdata.meterrpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,201,2,true,1);
            basicdata.meterspower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,203,2,true,1);
            basicdata.metertpower=String.format("%.0f",temp1);
        }
        {
            // meterpower takes the fourth word of the first meter group, not the first.
            double temp1= PubCal.CalDouble(data,205,2,true,1);
            basicdata.meterpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,207,2,true,1);
            basicdata.meter2rpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,209,2,true,1);
            basicdata.meter2spower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,211,2,true,1);
            basicdata.meter2tpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,213,2,true,1);
            basicdata.meter2power=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,215,2,true,1);
            basicdata.meter3rpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,217,2,true,1);
            basicdata.meter3spower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,219,2,true,1);
            basicdata.meter3tpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,221,2,true,1);
            basicdata.meter3power=String.format("%.0f",temp1);
        }
        {
            // The load group uses the same four-word pattern at 223 to 229. Offsets 229 and 230
            // are the last two payload bytes of a 228-byte block.
            double temp1= PubCal.CalDouble(data,223,2,true,1);
            basicdata.loadrpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,225,2,true,1);
            basicdata.loadspower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,227,2,true,1);
            basicdata.loadtpower=String.format("%.0f",temp1);
        }
        {
            double temp1= PubCal.CalDouble(data,229,2,true,1);
            basicdata.loadpower=String.format("%.0f",temp1);
        }
    }
    /**
     * Builds a '-'-joined list of fault names from six 16-bit fault words that start at baseindex.
     * Each set bit looks up a name in its own PubCal table: stofault1, 2, 7, 8, 9 and 10, in the
     * order the words are read. Within a word the highest bit comes first. All bits clear gives
     * "". For example, word 1 = 0x0001 and word 2 = 0x8000 give stofault1[0] + "-" +
     * stofault2[15].
     */
    private String GetError(int[] indata,int baseindex)
    {
        String error="";
        // The value is widened to long for Long.toBinaryString. The padding below and the 15-i
        // index both assume the word is in 0..65535, so the binary string has at most 16 digits.
        long errorint=PubCal.CalInt(indata,baseindex,2);
        String str2 = Long.toBinaryString(errorint);
        // baseindex always points at the next word to read, two bytes per word.
        baseindex+=2;
        // Padding to 16 characters makes character i stand for bit 15-i, so table index 15-i is
        // the bit number. Example: 0x0005 pads to "0000000000000101" and gives
        // stofault1[2]-stofault1[0], highest bit listed first.
        while (str2.length()<16)
        {
            str2="0"+str2;
        }
        for(int i=0;i<str2.length();i++)
        {
            if (str2.charAt(i)=='1')
            {
                // The first name goes in without a separator, and every later name from any word
                // is preceded by "-".
                if (error.equals(""))
                    error=PubCal.stofault1[15-i];
                else
                    error=error+"-"+PubCal.stofault1[15-i];
            }

        }
        // The second word is at baseindex+2, which is 125 for the usual start of 123.
        errorint=PubCal.CalInt(indata,baseindex,2);
        str2 = Long.toBinaryString(errorint);
        baseindex+=2;
        while (str2.length()<16)
        {
            str2="0"+str2;
        }
        for(int i=0;i<str2.length();i++)
        {
            if (str2.charAt(i)=='1')
            {
                if (error.equals(""))
                    error=PubCal.stofault2[15-i];
                else
                    error=error+"-"+PubCal.stofault2[15-i];
            }

        }
        // Reads at baseindex+8, passing over the four words at baseindex to baseindex+6 (127 to
        // 133 for a start of 123). It then advances by 10, so the next three words follow at 137,
        // 139 and 141.
        errorint=PubCal.CalInt(indata,baseindex+8,2);
        str2 = Long.toBinaryString(errorint);
        baseindex+=10;
        while (str2.length()<16)
        {
            str2="0"+str2;
        }
        for(int i=0;i<str2.length();i++)
        {
            if (str2.charAt(i)=='1')
            {
                if (error.equals(""))
                    error=PubCal.stofault7[15-i];
                else
                    error=error+"-"+PubCal.stofault7[15-i];
            }

        }
        // This word is the one right after the one read at baseindex+8, and it uses the stofault8
        // table.
        errorint=PubCal.CalInt(indata,baseindex,2);
        str2 = Long.toBinaryString(errorint);
        baseindex+=2;
        while (str2.length()<16)
        {
            str2="0"+str2;
        }
        for(int i=0;i<str2.length();i++)
        {
            if (str2.charAt(i)=='1')
            {
                if (error.equals(""))
                    error=PubCal.stofault8[15-i];
                else
                    error=error+"-"+PubCal.stofault8[15-i];
            }

        }
        // The fifth word read is mapped through stofault9.
        errorint=PubCal.CalInt(indata,baseindex,2);
        str2 = Long.toBinaryString(errorint);
        baseindex+=2;
        while (str2.length()<16)
        {
            str2="0"+str2;
        }
        for(int i=0;i<str2.length();i++)
        {
            if (str2.charAt(i)=='1')
            {
                if (error.equals(""))
                    error=PubCal.stofault9[15-i];
                else
                    error=error+"-"+PubCal.stofault9[15-i];
            }

        }
        // The last word read ends two bytes past the previous one. For a start of 123 it occupies
        // 141 and 142.
        errorint=PubCal.CalInt(indata,baseindex,2);
        str2 = Long.toBinaryString(errorint);
        baseindex+=2;
        while (str2.length()<16)
        {
            str2="0"+str2;
        }
        for(int i=0;i<str2.length();i++)
        {
            if (str2.charAt(i)=='1')
            {
                if (error.equals(""))
                    error=PubCal.stofault10[15-i];
                else
                    error=error+"-"+PubCal.stofault10[15-i];
            }

        }
        // With every bit set in all six words, 96 names are joined.
        return error;
    }
    /**
     * Queues a function-3 read of the register block at iaddr. ilen is the block size in bytes,
     * two per register. TransReadMsg sends ilen/2 as the register count, and GetTransReadMsg
     * accepts the reply only when its byte count equals ilen, so each length here must match the
     * layout parsed there. For example, 23200 gives ilen 48, which is 24 registers, parsed from
     * offsets 3 to 49. Unknown addresses are still queued, with ilen 0.
     */
    public void ReadValue(int iaddr)
    {
        MsgQueue temp=new MsgQueue();
        temp.iaddr=iaddr;
        temp.cmd=3;
        temp.bdata=null;
        temp.bread=true;
        switch (iaddr)
        {
            case 20000:
            case 21000:
                temp.ilen=2;
                break;
            case 20001:
            case 20007:
                // With a non-zero stostyle, 20007 reads seven registers, matching the seven fields
                // GetTransReadMsg prints. With 0 it reads six. 20001 always reads six registers
                // (12 bytes).
                temp.ilen=(iaddr==20007&&this.stostyle!=0)?14:12;
                break;
            case 20100:
                // stostyle 0 reads 6 registers and any other value reads 9, matching the six or
                // nine fields printed for 20100.
                if (this.stostyle==0)
                    temp.ilen=12;
                else
                    temp.ilen=18;
                break;
            case 21001:
                temp.ilen=20;
                break;
            case 21011:
                temp.ilen=10;
                break;
            case 21016:
                temp.ilen=12;
                break;
            case 21022:
                temp.ilen=2;
                break;
            case 22000:
                temp.ilen=18;
                break;
            case 22100:
                temp.ilen=22;
                break;
            case 22200:
                temp.ilen=20;
                break;
            case 23000:
                temp.ilen=22;
                break;
            case 23100:
                temp.ilen=18;
                break;
            case 23200:
                temp.ilen=48;
                break;
            case 23300:
                temp.ilen=32;
                break;
            case 23400:
                temp.ilen=4;
                break;
            default:
                // A zero length still queues a request, and TransReadMsg frames it with a register
                // count of 0.
                temp.ilen=0;
                break;
        }
        this.PushMsg(temp);

    }
    /**
     * Queues a write of a user-entered value to iaddr. Listed single-register addresses become one
     * function-6 message carrying a 2-byte big-endian value. Block addresses expect setvalue to
     * hold '_'-separated fields, one per register or flag, scaled as GetTransReadMsg prints them,
     * and become one function-16 message. A wrong field count returns without queuing. Non-numeric
     * text makes parseInt or parseDouble throw NumberFormatException, and nothing is queued.
     */
    public void SetExpValue(int iaddr,String setvalue)
    {
        MsgQueue temp=new MsgQueue();
        temp.iaddr=iaddr;
        temp.bread=false;
        // Addresses matched here return before the switch, and none of the block cases below lies
        // in these ranges.
        if (iaddr==20000||(iaddr>=20007&&iaddr<=20013)||(iaddr>=20100&&iaddr<=20108)||iaddr==21000||(iaddr>=21016&&iaddr<=21021)||iaddr==24000||iaddr==24001||iaddr==24002||iaddr==24003)
        {
            temp.cmd=6;
            temp.ilen=2;
            temp.bdata=new byte[2];
            int temp1;
            if (iaddr==21017)
            {
                double value=Double.parseDouble(setvalue);
                // Scaled by 10 and truncated: "12.5" gives 125, sent as 0x00,0x7D, and "12.34"
                // gives 123.
                temp1=(int) (10*value);
            }
            else
            {
                // The other single-register addresses take a whole number only. "12.5" throws
                // here.
                temp1=Integer.parseInt(setvalue);
                if (iaddr==20009)
                    temp1=temp1+1;
                else if (iaddr==21021)
                    temp1=temp1&0xFFFF;
            }
            // High byte first. The split expects 0..65535, which the other addresses get only when
            // the entered number is in that range.
            temp.bdata[0]=(byte) (temp1/256);
            temp.bdata[1]=(byte) (temp1%256);
            PushMsg(temp);
            return;
        }
        {

            switch (iaddr)
            {
                case 20001:
                {
                    // 20001 block: six fields, one register each. The first is sent less 2000, so
                    // a first field of 2100 goes as 100 (0x00,0x64). The rest go as entered.
                    temp.cmd=16;
                    temp.ilen=12;
                    temp.bdata=new byte[12];
                    int valueindex=0;
                    String[] fields=setvalue.split("_");
                    // A count mismatch returns before PushMsg, so nothing is queued and the caller
                    // is not told.
                    if (fields.length!=6)
                        return;
                    for(String val:fields)
                    {
                        int indvalue=Integer.parseInt(val);
                        if (valueindex==0)
                        {
                            indvalue=indvalue-2000;
                        }
                        temp.bdata[valueindex]=(byte) (indvalue/256);
                        valueindex++;
                        temp.bdata[valueindex]=(byte) (indvalue%256);
                        valueindex++;
                    }
                    PushMsg(temp);
                    break;
                }
                case 21001:
                    // Ten fields, one register each, sent as entered, in the same order as the ten
                    // values GetTransReadMsg prints for 21001.
                    temp.bdata=new byte[20];
                    temp.ilen=20;
                    temp.cmd=16;
                    {
                        int valueindex=0;
                        String[] fields=setvalue.split("_");
                        if (fields.length!=10)
                            return;
                        for(String val:fields)
                        {
                            int indvalue=Integer.parseInt(val);
                            temp.bdata[valueindex]=(byte) (indvalue/256);
                            valueindex++;
                            temp.bdata[valueindex]=(byte) (indvalue%256);
                            valueindex++;
                        }
                        PushMsg(temp);
                    }
                    break;
                case 21011:
                {
                    // Five fields, one register each, sent unscaled, matching the five whole
                    // numbers GetTransReadMsg prints for 21011.
                    temp.bdata=new byte[10];
                    temp.ilen=10;
                    temp.cmd=16;
                    int valueindex=0;
                    String[] fields=setvalue.split("_");
                    if (fields.length!=5)
                        return;
                    for(String val:fields)
                    {
                        int indvalue=Integer.parseInt(val);
                        temp.bdata[valueindex]=(byte) (indvalue/256);
                        valueindex++;
                        temp.bdata[valueindex]=(byte) (indvalue%256);
                        valueindex++;
                    }
                    PushMsg(temp);

                    break;
                }
                case 22000:
                {//设备功能控制寄存器 防逆流 逆变停机 并网停机
                    // Eleven fields fill nine registers. Fields 1 to 3 are flags combined into
                    // register 0: bit 0, 1 or 2 is set when the field is exactly 1, and any other
                    // number leaves the bit clear. Fields 4 to 11 go to registers 1 to 8.
                    temp.bdata=new byte[18];
                    temp.ilen=18;
                    String[] fields=setvalue.split("_");
                    if (fields.length!=11)
                        return;
                    int valueindex = 0;
                    int reg=0;
                    temp.cmd=16;
                    for(String val:fields)
                    {
                        valueindex += 1;
                        // valueindex counts fields from 1, so the branches below pick each field's
                        // conversion by position.
                        if(valueindex==1)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg+=1;
                            }
                        }
                        else if(valueindex==2)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg+=2;
                            }
                        }
                        else if(valueindex==3)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg+=4;
                            }
                        }
                        else if(valueindex==4)
                        {
                            int indvalue=Integer.parseInt(val);
                            // Field 4 replaces reg. The flag bits are no longer needed by then,
                            // because they were written when field 3 was processed.
                            reg=indvalue;
                        }
                        else if(valueindex==5)
                        {
                            // Fields multiplied by 10 are truncated, so "50.25" gives 502 and the
                            // extra digit is dropped.
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==6)
                        {
                            int indvalue=Integer.parseInt(val);
                            reg=indvalue;
                        }
                        else if(valueindex==7)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==8)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==9)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==10)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*100;
                            // The fields multiplied by 100 are rounded. In double arithmetic
                            // 0.29*100 is 28.999999999999996, which truncation would turn into 28;
                            // Math.round gives 29.
                            reg=(int) Math.round(scaled);
                        }
                        else if(valueindex==11)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*100;
                            reg=(int) Math.round(scaled);
                        }
                        // the first three fields are flag bits of a single register
                        if(valueindex>=3)
                        {
                            // valueindex*2-6 maps field 3 to bytes 0 and 1 and field 11 to bytes
                            // 16 and 17. Flags "1_0_1" give reg 5, sent as 0x00,0x05.
                            temp.bdata[valueindex*2-6]=(byte) (reg/256);
                            temp.bdata[valueindex*2-5]=(byte) (reg%256);
                        }
                    }
                    PushMsg(temp);
                    break;
                }
                case 22100:
                {//保护参数区
                    // Sixteen fields fill eleven registers: flags 1 to 3 go in register 0, fields
                    // 4 to 12 in registers 1 to 9, and flags 13 to 16 (bits 0 to 3) in register
                    // 10.
                    temp.bdata=new byte[22];
                    temp.ilen=22;
                    String[] fields=setvalue.split("_");
                    if (fields.length!=16)
                        return;
                    int valueindex = 0;
                    int reg=0;
                    int dataindex=0;
                    temp.cmd=16;
                    for(String val:fields)
                    {
                        valueindex += 1;
                        if(valueindex==1)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg+=1;
                            }
                        }
                        else if(valueindex==2)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg+=2;
                            }
                        }
                        else if(valueindex==3)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg+=4;
                            }
                        }
                        else if(valueindex==4)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==5)
                        {
                            double indvalue=Double.parseDouble(val);
                            // The odd fields 5, 7, 9 and 11 are sent divided by 10 and truncated,
                            // the inverse of the ×10 GetTransReadMsg applies when printing them.
                            // "2505" gives 250, which reads back as 2500.
                            double scaled=indvalue/10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==6)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==7)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue/10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==8)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==9)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue/10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==10)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==11)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue/10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==12)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==13)
                        {
                            // reg is cleared here because it still holds field 12's value. Fields
                            // 13 to 16 then OR in bits 0 to 3.
                            reg=0;
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg|=1;
                            }
                        }
                        else if(valueindex==14)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg|=2;
                            }
                        }
                        else if(valueindex==15)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg|=4;
                            }
                        }
                        else if(valueindex==16)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg|=8;
                            }
                        }
                        // fields 1-3 and 13-16 are flag bits packed into one register each
                        if((valueindex>=3&&valueindex<=12)||valueindex==16)
                        {
                            // dataindex advances only on written fields. Field 3 goes to bytes 0
                            // and 1, field 12 to bytes 18 and 19, and field 16 to bytes 20 and 21,
                            // filling all 22.
                            temp.bdata[dataindex]=(byte) (reg/256);
                            temp.bdata[dataindex+1]=(byte) (reg%256);
                            dataindex+=2;
                        }
                    }
                    PushMsg(temp);
                    break;
                }
                case 22200:
                {//电网调试区
                    // Fourteen fields fill ten registers. Flags 1 and 2 go in register 0. Fields 3
                    // to 10 go in registers 1 to 8 and alternate between ×100 rounded and /10
                    // truncated. Flags 11 to 14 go in register 9. The /10 fields mirror the ×10
                    // used when offsets 7, 11, 15 and 19 are printed.
                    temp.bdata=new byte[20];
                    temp.ilen=20;
                    String[] fields=setvalue.split("_");
                    if (fields.length!=14)
                        return;
                    int valueindex = 0;
                    int reg=0;
                    int dataindex=0;
                    temp.cmd=16;
                    for(String val:fields)
                    {
                        valueindex += 1;
                        if(valueindex==1)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg+=1;
                            }
                        }
                        else if(valueindex==2)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg+=2;
                            }
                        }
                        else if(valueindex==3)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*100;
                            // Rounded, like the other ×100 values. "49.99" gives 4999.
                            reg=(int) Math.round(scaled);
                        }
                        else if(valueindex==4)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue/10;
                            // Truncated after division: "2305" gives 230, which prints back as
                            // 2300.
                            reg=(int) scaled;
                        }
                        else if(valueindex==5)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*100;
                            reg=(int) Math.round(scaled);
                        }
                        else if(valueindex==6)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue/10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==7)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*100;
                            reg=(int) Math.round(scaled);
                        }
                        else if(valueindex==8)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue/10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==9)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*100;
                            reg=(int) Math.round(scaled);
                        }
                        else if(valueindex==10)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue/10;
                            reg=(int) scaled;
                        }
                        else if(valueindex==11)
                        {
                            // Cleared because reg still holds field 10's value.
                            reg=0;
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg|=1;
                            }
                        }
                        else if(valueindex==12)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg|=2;
                            }
                        }
                        else if(valueindex==13)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg|=4;
                            }
                        }
                        else if(valueindex==14)
                        {
                            int indvalue=Integer.parseInt(val);
                            if(indvalue==1)
                            {
                                reg|=8;
                            }
                        }
                        // fields 1-2 and 11-14 are flag bits packed into one register each
                        if((valueindex>=2&&valueindex<=10)||valueindex==14)
                        {
                            // Field 2 goes to bytes 0 and 1, field 10 to bytes 16 and 17, and
                            // field 14 to bytes 18 and 19.
                            temp.bdata[dataindex]=(byte) (reg/256);
                            temp.bdata[dataindex+1]=(byte) (reg%256);
                            dataindex+=2;
                        }
                    }
                    PushMsg(temp);
                    break;
                }
                case 23000:
                {//逆变器校准区
                    // Eleven fields, one register each. Writing 22/2 ties the count to the byte
                    // length.
                    temp.bdata=new byte[22];
                    temp.ilen=22;
                    String[] fields=setvalue.split("_");
                    if (fields.length!=22/2)
                        return;
                    int valueindex = 0;
                    int reg=0;
                    temp.cmd=16;
                    for(String val:fields)
                    {
                        valueindex += 1;
                        // The grouping mirrors the 23000 layout in GetTransReadMsg: whole numbers
                        // at fields 1, 2, 3, 5, 8 and 11, two-decimal values at 4, 6, 7 and 9, and
                        // the one-decimal value at field 10, which reaches the else branch.
                        if(valueindex==1||valueindex==2||valueindex==3||valueindex==5||valueindex==8||valueindex==11)
                        {
                            int indvalue=Integer.parseInt(val);
                            reg=indvalue;
                        }
                        else if(valueindex==4||valueindex==6||valueindex==7||valueindex==9)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*100;
                            reg=(int) Math.round(scaled);
                        }
                        else
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        // Field n goes to bytes 2n-2 and 2n-1, high byte first, with no flag
                        // packing in this block.
                        temp.bdata[valueindex*2-2]=(byte) (reg/256);
                        temp.bdata[valueindex*2-1]=(byte) (reg%256);
                    }
                    PushMsg(temp);
                    break;
                }
                case 23100:
                   //校准系数区
                {
                    // Nine fields. The 23100 string from GetTransReadMsg ends with "_", and
                    // String.split drops trailing empty strings, so that string splits back into
                    // nine fields.
                    temp.bdata=new byte[18];
                    temp.ilen=18;
                    String[] fields=setvalue.split("_");
                    if (fields.length!=9)
                        return;
                    int valueindex = 0;
                    int reg=0;
                    temp.cmd=16;
                    for(String val:fields)
                    {
                        valueindex += 1;
                        // Fields 2 to 5 are the one-decimal values, sent ×10 and truncated. The
                        // rest are whole numbers.
                        if(valueindex==1||valueindex==6||valueindex==7||valueindex==8||valueindex==9)
                        {
                            int indvalue=Integer.parseInt(val);
                            reg=indvalue;
                        }
                        else
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        temp.bdata[valueindex*2-2]=(byte) (reg/256);
                        temp.bdata[valueindex*2-1]=(byte) (reg%256);
                    }
                    PushMsg(temp);
                    break;
                }
                case 23200:
                {//电表设置区
                    // Twenty-four fields, one register each.
                    temp.bdata=new byte[48];
                    temp.ilen=48;
                    String[] fields=setvalue.split("_");
                    if (fields.length!=48/2)
                        return;
                    int valueindex = 0;
                    int reg=0;
                    temp.cmd=16;
                    for(String val:fields)
                    {
                        valueindex += 1;
                        // Whole-number fields are sent as entered, without a mask.
                        if(valueindex==1||valueindex==7||valueindex==9||valueindex==11||valueindex==13||valueindex==14||valueindex==15||valueindex==16||valueindex==17||valueindex==19||valueindex==21||valueindex==23)
                        {
                            int indvalue=Integer.parseInt(val);
                            reg=indvalue;
                        }
                        else if(valueindex==2||valueindex==6||valueindex==8||valueindex==10||valueindex==12||valueindex==18||valueindex==20||valueindex==22||valueindex==24)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*100;
                            reg=(int) Math.round(scaled);
                            // Masked so that negatives split into two's-complement bytes: "-0.5"
                            // gives -50, then 65486, then 0xFF,0xCE. These are exactly the fields
                            // GetTransReadMsg reads with true at two decimals.
                            reg=reg&0XFFFF;
                        }
                        else if(valueindex==4||valueindex==5)
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            // Fields 4 and 5 print with one decimal when read and are sent ×10 and
                            // truncated: "230.5" gives 2305.
                            reg=(int) scaled;
                        }
                        else
                        {
                            int indvalue=Integer.parseInt(val);
                            // Only field 3 reaches this branch. It is read with true and no
                            // decimals, so it is parsed as a whole number and masked like the
                            // fields above.
                            reg=indvalue&0XFFFF;
                        }
                        temp.bdata[valueindex*2-2]=(byte) (reg/256);
                        temp.bdata[valueindex*2-1]=(byte) (reg%256);
                    }
                    PushMsg(temp);
                    break;
                }
                case 23300://恒功率并网频率电压功率因数区
                {
                    // Sixteen fields, one register each. For the fields divided by 10, "2305"
                    // gives 230 and reads back as 2300, so the last digit is lost.
                    temp.bdata=new byte[32];
                    temp.ilen=32;
                    String[] fields=setvalue.split("_");
                    if (fields.length!=32/2)
                        return;
                    int valueindex = 0;
                    int reg=0;
                    temp.cmd=16;
                    for(String val:fields)
                    {
                        valueindex += 1;
                        // The even fields 4 to 14 are 0.1V numbers, as GetTransReadMsg shows them,
                        // sent /10 and truncated; all other fields go as entered.
                        if(valueindex==1||valueindex==2||valueindex==3||valueindex==5||valueindex==7||valueindex==9||valueindex==11||valueindex==13||valueindex==15||valueindex==16)
                        {
                            int indvalue=Integer.parseInt(val);
                            reg=indvalue;
                        }
                        else
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue/10;
                            reg=(int) scaled;
                        }
                        temp.bdata[valueindex*2-2]=(byte) (reg/256);
                        temp.bdata[valueindex*2-1]=(byte) (reg%256);
                    }
                    PushMsg(temp);
                    break;
                }
                case 23400://g100参数设置区
                {
                    // Two fields: a whole number, then a one-decimal value sent ×10 and truncated
                    // ("1.5" gives 15).
                    temp.bdata=new byte[4];
                    temp.ilen=4;
                    String[] fields=setvalue.split("_");
                    if (fields.length!=4/2)
                        return;
                    int valueindex = 0;
                    int reg=0;
                    temp.cmd=16;
                    for(String val:fields)
                    {
                        valueindex += 1;
                        if(valueindex==1)
                        {
                            int indvalue=Integer.parseInt(val);
                            reg=indvalue;
                        }
                        else
                        {
                            double indvalue=Double.parseDouble(val);
                            double scaled=indvalue*10;
                            reg=(int) scaled;
                        }
                        temp.bdata[valueindex*2-2]=(byte) (reg/256);
                        temp.bdata[valueindex*2-1]=(byte) (reg%256);
                    }
                    PushMsg(temp);
                    break;
                }
                // Any other address is queued with only iaddr and bread set. TransMsg builds
                // frames only for cmd 16 and 6.
                default:
                    PushMsg(temp);
                    break;
            }
        }
    }
    /**
     * Adds to the tail. The lock is this object, shared with PopMsg, so concurrent adds and polls
     * cannot corrupt the LinkedList.
     */
    public synchronized void PushMsg(MsgQueue m)
    {
        que.add(m);
    }
    /**
     * Takes the oldest entry, or returns null when the queue is empty (Queue.poll).
     */
    public synchronized MsgQueue PopMsg()
    {
        return que.poll();
    }
    /**
     * Frames a read request: address, function 3, register address high and low, register count
     * high and low, then a 2-byte CRC. ReadValue(23200) with comaddr 1 gives 01 03 5A A0 00 18
     * followed by the CRC. Returns null for any message whose cmd is not 3.
     */
    public byte[] TransReadMsg(MsgQueue m)
    {
        if (m.cmd==3)
        {
            byte[] returndata=new byte[8];
            returndata[0]=this.comaddr;
            returndata[1]=(byte) m.cmd;
            // 23200 / 256 is 90 (0x5A), and 23200 % 256 is 160 (0xA0).
            returndata[2]=(byte) (m.iaddr/256);
            returndata[3]=(byte) (m.iaddr%256);
            // The count is in registers, so the byte length is halved: 48 bytes become 24.
            returndata[4]=(byte) ((m.ilen/2)/256);
            returndata[5]=(byte) ((m.ilen/2)%256);
            // The six header bytes are covered, and crc16 writes the CRC into indexes 6 and 7 of
            // this 8-byte array.
            crc16(6,returndata);
            return  returndata;
        }
        return  null;
    }
    /**
     * Frames write requests. Function 16: address, function, start register, register count
     * (ilen/2), byte count (ilen), the data and the CRC, ilen+9 bytes in all. Function 6: address,
     * function, register, the two data bytes and the CRC, which is 8 bytes for ilen 2. bdata must
     * hold at least ilen bytes or arraycopy throws. Returns null for cmd 3 and any other value, so
     * reads go through TransReadMsg.
     */
    public  byte[] TransMsg(MsgQueue m)
    {
        if (m.cmd==16) {
            byte[] returndata = new byte[m.ilen+9];
            returndata[0]=this.comaddr;
            returndata[1]=(byte) m.cmd;
            returndata[2]=(byte) (m.iaddr/256);
            returndata[3]=(byte) (m.iaddr%256);
            returndata[4]=(byte) ((m.ilen/2)/256);
            returndata[5]=(byte) ((m.ilen/2)%256);
            // A single byte. The largest block here, 48 bytes, fits.
            returndata[6]=(byte) m.ilen;
            System.arraycopy(m.bdata,0,returndata,7,m.ilen);
            // The CRC covers the seven header bytes plus the data and lands in the last two slots
            // of the ilen+9 array.
            crc16(7+m.ilen,returndata);
            return returndata;
        }
        else if (m.cmd==6)
        {
            byte[] returndata = new byte[m.ilen+6];
            returndata[0] = this.comaddr;
            returndata[1]=(byte) m.cmd;
            returndata[2]=(byte) (m.iaddr/256);
            returndata[3]=(byte) (m.iaddr%256);
            System.arraycopy(m.bdata,0,returndata,4,m.ilen);
            // For ilen 2 the CRC covers indexes 0 to 5 and fills 6 and 7.
            crc16(4+m.ilen,returndata);
            return returndata;
        }
        return  null;
    }
    /**
     * Turns the reply to a read queued by ReadValue into a '_'-separated string for m.iaddr.
     * Returns "" for an exception reply (0x83, function 3 with the high bit set), for a byte count
     * other than m.ilen, and for addresses with no layout here. Offsets start at 3, past the
     * address, function and byte count. The CRC is not checked.
     */
    public String GetTransReadMsg(byte[]data,MsgQueue m)
    {
        String info="";
        if (data[1]==(byte) 0x83)
        {
            return info;
        }
        // data[2] is a signed byte. The comparison works because every ilen that ReadValue sets is
        // below 128.
        if (data[2]!=m.ilen)
        {
            return info;
        }
        int[] datai=new int[data.length];
        for(int i=0;i<data.length;i++)
        {
            datai[i] = data[i] & 255;  //转为无符号数
        }
        switch (m.iaddr)
        {
            case 20001:
                // The six-register 20001 block is decoded entirely by a PubCal helper.
                info=PubCal.GetRenacStorageTime(datai,3);
                break;
            case 20007:
            {
                if (this.stostyle==0)
                {


                    int temp=PubCal.CalInt(datai,3,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,5,2);
                    info+=String.format("%d_",temp);
                    // The third register (20009) is shown one lower. SetExpValue adds the one back
                    // when that register is written.
                    temp=PubCal.CalInt(datai,7,2)-1;
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,9,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,11,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,13,2);
                    info+=String.format("%d",temp);
                }
                else
                {
                    // With a non-zero stostyle there are seven registers and no adjustment.
                    int temp=PubCal.CalInt(datai,3,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,5,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,7,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,9,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,11,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,13,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,15,2);
                    info+=String.format("%d",temp);
                }
            }
            break;
            case 20100:
            {
                if (this.stostyle==0)
                {
                    // Each value is printed as a whole number, with "_" between values and none
                    // after the last.
                    int temp=PubCal.CalInt(datai,3,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,5,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,7,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,9,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,11,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,13,2);
                    info+=String.format("%d",temp);
                }
                else
                {
                    int temp=PubCal.CalInt(datai,3,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,5,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,7,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,9,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,11,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,13,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,15,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,17,2);
                    info+=String.format("%d_",temp);
                    temp=PubCal.CalInt(datai,19,2);
                    info+=String.format("%d",temp);
                }
            }
            break;
            case 20000:
            case 20106:
            {
                // 20106 shares the one-register format with 20000.
                int temp=PubCal.CalInt(datai,3,2);
                info+=String.format("%d",temp);
            }
            break;
            case 21000:
            {
                int temp=PubCal.CalInt(datai,3,2);
                info=String.format("%d",temp);
            }
            break;
            case 21001:
            {
                int temp=PubCal.CalInt(datai,3,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,5,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,7,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,9,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,11,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,13,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,15,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,17,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,19,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,21,2);
                info+=String.format("%d",temp);
            }
            break;
            case 21011:
            {
                int temp=PubCal.CalInt(datai,3,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,5,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,7,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,9,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,11,2);
                info+=String.format("%d",temp);
            }
            break;
            case 21016: {
                // The 21016 block: two one-decimal values, three whole numbers and a last value
                // read with true. The single-register writes to 21017 and 21021 use ×10 and a
                // 16-bit mask to match it.
                double temp1= PubCal.CalDouble(datai,3,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp1= PubCal.CalDouble(datai,5,2,false,10);
                info+=String.format("%.1f_",temp1);
                int temp=PubCal.CalInt(datai,7,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,9,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,11,2);
                info+=String.format("%d_",temp);
                temp1= PubCal.CalDouble(datai,13,2,true,1);
                info+=String.format("%.0f",temp1);
            }
            break;
            case 22000: {
                int temp=PubCal.CalInt(datai,3,2);
                // Bits 0 to 2 of register 0 print as three 0/1 fields, lowest bit first, in the
                // order SetExpValue packs them: reg 5 gives "1_0_1_".
                if(temp%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }
                if((temp>>1)%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }
                if((temp>>2)%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }
                // The eight values after the flags print with the decimals that SetExpValue's ×10
                // and ×100 conversions expect.
                temp=PubCal.CalInt(datai,5,2);
                info+=String.format("%d_",temp);
                double temp1= PubCal.CalDouble(datai,7,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp=PubCal.CalInt(datai,9,2);
                info+=String.format("%d_",temp);
                temp1= PubCal.CalDouble(datai,11,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp1= PubCal.CalDouble(datai,13,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp1= PubCal.CalDouble(datai,15,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp1= PubCal.CalDouble(datai,17,2,false,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,19,2,false,100);
                info+=String.format("%.2f",temp1);
            }
            break;
            case 22100: {
                int temp=PubCal.CalInt(datai,3,2);
                if(temp%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }
                if((temp>>1)%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }
                if((temp>>2)%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }

                double temp1= PubCal.CalDouble(datai,5,2,false,10);
                info+=String.format("%.1f_",temp1);
                // These registers are stored divided by 10 (see SetExpValue) and multiplied back
                // here: raw 250 prints as 2500.
                temp=PubCal.CalInt(datai,7,2)*10;
                info+=String.format("%d_",temp);
                temp1= PubCal.CalDouble(datai,9,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp=PubCal.CalInt(datai,11,2)*10;
                info+=String.format("%d_",temp);
                temp1= PubCal.CalDouble(datai,13,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp=PubCal.CalInt(datai,15,2)*10;
                info+=String.format("%d_",temp);
                temp1= PubCal.CalDouble(datai,17,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp=PubCal.CalInt(datai,19,2)*10;
                info+=String.format("%d_",temp);
                temp1= PubCal.CalDouble(datai,21,2,false,10);
                info+=String.format("%.1f_",temp1);
                // Register 10 (offset 23) carries four flags, printed from bit 0 to bit 3 with no
                // trailing separator.
                temp=PubCal.CalInt(datai,23,2);
                if(temp%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }
                if((temp>>1)%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }
                if((temp>>2)%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }
                if((temp>>3)%2==1)
                {
                    info+="1";
                }
                else
                {
                    info+="0";
                }
            }
            break;
            case 22200: {
                int temp=PubCal.CalInt(datai,3,2);
                if(temp%2==1)
                {
                    info+="1_";
                }

                else
                {
                    info+="0_";
                }
                if((temp>>1)%2==1)
                {
                    info+="1_";
                }

                else
                {
                    info+="0_";
                }
                // The values alternate: two decimals from a register sent ×100, then a register
                // printed ×10 because SetExpValue stores it divided by 10.
                double temp1= PubCal.CalDouble(datai,5,2,false,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,7,2,false,1);
                info+=String.format("%.0f_",temp1*10);//0.1V number
                temp1= PubCal.CalDouble(datai,9,2,false,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,11,2,false,1);
                info+=String.format("%.0f_",temp1*10);
                temp1= PubCal.CalDouble(datai,13,2,false,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,15,2,false,1);
                info+=String.format("%.0f_",temp1*10);//0.1V number
                temp1= PubCal.CalDouble(datai,17,2,false,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,19,2,false,1);
                info+=String.format("%.0f_",temp1*10);
                // Register 9 holds four flags, printed the same way as in 22100.
                temp=PubCal.CalInt(datai,21,2);
                if(temp%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }
                if((temp>>1)%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }
                if((temp>>2)%2==1)
                {
                    info+="1_";
                }
                else
                {
                    info+="0_";
                }
                if((temp>>3)%2==1)
                {
                    info+="1";
                }
                else
                {
                    info+="0";
                }
            }
            break;
            case 23000:
            {
                // Eleven registers, with scales that match SetExpValue's 23000 groups field for
                // field.
                int temp=PubCal.CalInt(datai,3,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,5,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,7,2);
                info+=String.format("%d_",temp);
                double temp1= PubCal.CalDouble(datai,9,2,false,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,11,2,false,1);
                info+=String.format("%.0f_",temp1);
                temp1= PubCal.CalDouble(datai,13,2,false,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,15,2,false,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,17,2,false,1);
                info+=String.format("%.0f_",temp1);
                temp1= PubCal.CalDouble(datai,19,2,false,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,21,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp=PubCal.CalInt(datai,23,2);
                info+=String.format("%d",temp);
            }
            break;
            case 23100:
            {
                int temp=PubCal.CalInt(datai,3,2);
                info+=String.format("%d_",temp);
                double temp1= PubCal.CalDouble(datai,5,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp1= PubCal.CalDouble(datai,7,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp1= PubCal.CalDouble(datai,9,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp1= PubCal.CalDouble(datai,11,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp=PubCal.CalInt(datai,13,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,15,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,17,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,19,2);
                // Ends with "_", unlike the other blocks. String.split drops the empty tail when
                // the string is written back.
                info+=String.format("%d_",temp);
            }
            break;
            case 23200:
            {
                int temp=PubCal.CalInt(datai,3,2);
                info+=String.format("%d_",temp);
                // The fields read with true here are exactly the ones SetExpValue masks to 16
                // bits.
                double temp1= PubCal.CalDouble(datai,5,2,true,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,7,2,true,1);
                info+=String.format("%.0f_",temp1);
                temp1= PubCal.CalDouble(datai,9,2,false,10);
                info+=String.format("%.1f_",temp1);//0.1V number
                temp1= PubCal.CalDouble(datai,11,2,false,10);
                info+=String.format("%.1f_",temp1);
                temp1= PubCal.CalDouble(datai,13,2,true,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,15,2,false,1);
                info+=String.format("%.0f_",temp1);
                temp1= PubCal.CalDouble(datai,17,2,true,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,19,2,false,1);
                info+=String.format("%.0f_",temp1);
                temp1= PubCal.CalDouble(datai,21,2,true,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,23,2,false,1);
                info+=String.format("%.0f_",temp1);
                temp1= PubCal.CalDouble(datai,25,2,true,100);
                info+=String.format("%.2f_",temp1);
                temp1= PubCal.CalDouble(datai,27,2,false,1);
                info+=String.format("%.0f_",temp1);
                // Offsets 29 to 35 are four whole numbers, which are fields 14 to 17 on the write
                // side.
                temp=PubCal.CalInt(datai,29,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,31,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,33,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,35,2);
                info+=String.format("%d_",temp);
                double scaled=PubCal.CalDouble(datai,37,2,true,100);
                info+=String.format("%.2f_",scaled);
                temp=PubCal.CalInt(datai,39,2);
                info+=String.format("%d_",temp);
                scaled=PubCal.CalDouble(datai,41,2,true,100);
                info+=String.format("%.2f_",scaled);
                temp=PubCal.CalInt(datai,43,2);
                info+=String.format("%d_",temp);
                scaled=PubCal.CalDouble(datai,45,2,true,100);
                info+=String.format("%.2f_",scaled);
                temp=PubCal.CalInt(datai,47,2);
                info+=String.format("%d_",temp);
                scaled=PubCal.CalDouble(datai,49,2,true,100);
                info+=String.format("%.2f",scaled);
            }

            break;
            case 23300:
            {
                int temp=PubCal.CalInt(datai,3,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,5,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,7,2);
                info+=String.format("%d_",temp);
                // The even fields are read raw and printed ×10, pairing with the division by 10 in
                // SetExpValue.
                double temp1= PubCal.CalDouble(datai,9,2,false,1);
                info+=String.format("%.0f_",temp1*10);//0.1V number
                temp=PubCal.CalInt(datai,11,2);
                info+=String.format("%d_",temp);
                temp1= PubCal.CalDouble(datai,13,2,false,1);
                info+=String.format("%.0f_",temp1*10);
                temp=PubCal.CalInt(datai,15,2);
                info+=String.format("%d_",temp);
                temp1= PubCal.CalDouble(datai,17,2,false,1);
                info+=String.format("%.0f_",temp1*10);
                temp=PubCal.CalInt(datai,19,2);
                info+=String.format("%d_",temp);
                temp1= PubCal.CalDouble(datai,21,2,false,1);
                info+=String.format("%.0f_",temp1*10);
                temp=PubCal.CalInt(datai,23,2);
                info+=String.format("%d_",temp);
                temp1= PubCal.CalDouble(datai,25,2,false,1);
                info+=String.format("%.0f_",temp1*10);
                temp=PubCal.CalInt(datai,27,2);
                info+=String.format("%d_",temp);
                temp1= PubCal.CalDouble(datai,29,2,false,1);
                info+=String.format("%.0f_",temp1*10);
                temp=PubCal.CalInt(datai,31,2);
                info+=String.format("%d_",temp);
                temp=PubCal.CalInt(datai,33,2);
                info+=String.format("%d",temp);
            }
            break;
            case 23400:
            {
                int temp=PubCal.CalInt(datai,3,2);
                info+=String.format("%d_",temp);
                double temp1= PubCal.CalDouble(datai,5,2,false,10);
                info+=String.format("%.1f",temp1);
            }
            break;
            default:
                // Unknown addresses clear m.ilen as well as returning an empty string.
                m.ilen=0;
                return info;
        }
        return info;
    }
    /**
     * Treats a write as acknowledged when the reply echoes the function code: 0x10 for function 16
     * and 0x06 for function 6. An exception reply carries the code with the high bit set (0x90 or
     * 0x86) and fails. Only byte 1 is compared, so the address, echoed register and CRC are not
     * checked. Any other cmd returns false. The reply needs at least two bytes.
     */
    public  boolean GetTransWriteMsg(byte[] data,MsgQueue m)
    {
        if (m.cmd==16)
            return data[1]==0x10;
        else if (m.cmd==6)
            return data[1]==0x06;
        return false;
    }
    /**
     * Computes the CRC-16 used by Modbus RTU over data[0..len-1]: initial value 0xFFFF, reflected
     * polynomial 0xA001, bits processed least significant first. It stores the result at data[len]
     * (low byte) and data[len+1] (high byte), so the array needs len+2 bytes. The standard check
     * input "123456789" gives 0x4B37, stored as 0x37, 0x4B.
     */
    public static void crc16(int len,byte[] data)
    {
        int crc=0xffff;            //初始值
        int polynomial=0xa001;            //0x8005(反序)
        for(int i=0;i<len;i++)
        {
            crc = crc ^ (data[i]&0xff); 	//将八位数据与crc寄存器亦或
            for(int j=0;j<8;j++)
            {
                // When the low bit is 1, the shift drops a 1 and the polynomial is XORed in.
                // Otherwise the register is only shifted.
                if((crc&0x01)==0x01)
                {
                    crc=(crc>>1)^polynomial;
                }
                else
                {
                    crc=(crc>>1);
                }
            }
        }
        // Low byte first, the order Modbus RTU sends the CRC in.
        data[len]=(byte) (crc&0xff);
        data[len+1]=(byte) (crc>>8);
    }
    /**
     * Computes the same CRC over data[0..len-1] and returns it instead of writing it. The result
     * is built from signed bytes: the high byte sign-extended, times 256, plus the signed low
     * byte. For 0x4B37 that is 75*256+55 = 19255. Compare it with the frame's CRC bytes (data[len]
     * low, data[len+1] high) combined by this same expression, not with an unsigned reading of
     * them.
     */
    public static short checkcrc16(int len,byte[] data)
    {
        int crc=0xffff;            //初始值
        int polynomial=0xa001;            //0x8005(反序)
        for(int i=0;i<len;i++)
        {
            crc=crc ^ (data[i]&0xff); 	//将八位数据与crc寄存器亦或
            for(int j=0;j<8;j++)
            {
                if((crc&0x01)==0x01)
                {
                    crc=(crc>>1)^polynomial;
                }
                else
                {
                    crc=(crc>>1);
                }
            }
        }
        short crccheck=(short) (byte) (crc>>8);
        crccheck=(short) (crccheck*256+(byte) (crc&0xff));
        return crccheck;
    }
}
