package app.solar.ess.local;

/**
 * getData copies these fields as strings. iprotocal is never written out.
 */
class ReadSetInfo1
{
    int iprotocal;
    int iaddr1;//本机地址
    int buad1;//波特率
    int iaddr2;//本机地址
    int buad2;//波特率
    int threemode;
}
