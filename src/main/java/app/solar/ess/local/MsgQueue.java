/*
 * Plain record of one pending command; bread starts true, the rest empty.
 */
package app.solar.ess.local;

public class MsgQueue {
    int cmd;
    public boolean bread=true;
    int iaddr;//需要查询的iaddr
    int ilen;//查询字长度
    byte[] bdata;
}
