/*
 * Holds incoming PCM chunks as one growing byte array and hands them back in fixed-size blocks,
 * oldest bytes first. REBuffer_main adds a chunk, REBuffer_OutPut removes a block from the front,
 * and Lenguth reports how many bytes are held.
 */
package com.velveza.ald1704.selfTesting.tone;

public class Record_Buffer {

    //長度不固定的 PCM Data 緩衝池
    public byte[] RecordBuffer;
    /**
     * These arrays are scratch space, rebuilt on every append or read.
     */
    public byte[] RecordBuffer_Temp;
    public byte[] RecordBuffer_Output;
    /**
     * The value 0 means the next chunk starts a fresh pool and drops whatever was held before.
     */
    public int RecordBuffer_index = 0;

    public synchronized void REBuffer_main(byte[] pcmdatabuffer) {

        // 第一次緩衝池是空的，新建byte[]陣列，並將pcmdatabuffer内的資料複製到新的RecordBuffer陣列中
        if (RecordBuffer_index == 0) {
            // The pool is a copy, so later writes to the caller's array do not reach it.
            RecordBuffer = new byte[pcmdatabuffer.length];
            RecordBuffer_Output = null;
            System.arraycopy(pcmdatabuffer, 0, RecordBuffer, 0, pcmdatabuffer.length);


        } else {
            REBuffer_Copy(pcmdatabuffer);

        }
        // A negative index, which only outside code can set, goes to 2, so the next call appends
        // instead of restarting.
        if (RecordBuffer_index < 0)
            RecordBuffer_index = 2;
        else
            RecordBuffer_index++;
    }

    public synchronized void REBuffer_Copy(byte[] pcmdatabuffer) {

        // This needs RecordBuffer already set, that is, REBuffer_main must have run once with
        // index 0. For example, 1000 held plus 500 new gives 1500.
        int Temp_lenth = RecordBuffer.length + pcmdatabuffer.length;
        RecordBuffer_Temp = new byte[Temp_lenth];

        //先複製原有的RecordBuffer，再將pcmdatabuffer接在後面。
        System.arraycopy(RecordBuffer, 0, RecordBuffer_Temp, 0, RecordBuffer.length);
        System.arraycopy(pcmdatabuffer, 0, RecordBuffer_Temp, RecordBuffer.length, pcmdatabuffer.length);

        //更新緩衝池
        RecordBuffer = new byte[Temp_lenth];
        System.arraycopy(RecordBuffer_Temp, 0, RecordBuffer, 0, RecordBuffer_Temp.length);
        RecordBuffer_Temp = null;
        RecordBuffer_Output = null;


    }

    //指定傳送到Audiotrack一次資料的大小。
    public synchronized byte[] REBuffer_OutPut(int Buffer_length) {
        // Never returns a short block. With 3000 bytes held, asking for 4096 gives null; with 5000
        // held, the first 4096 are returned and 904 remain. Before the first chunk it gives null.
        if (RecordBuffer == null || RecordBuffer.length < Buffer_length)
            return null;

        // The first Buffer_length bytes are returned, and a new, shorter array keeps the rest.
        RecordBuffer_Output = new byte[Buffer_length];
        RecordBuffer_Temp = new byte[RecordBuffer.length];

        //將RecordBuffer的全部資料複製到RecordBuffer_Temp，再將傳輸給Audiotrack的資料複製到RecordBuffer_Output。
        System.arraycopy(RecordBuffer, 0, RecordBuffer_Temp, 0, RecordBuffer.length);
        System.arraycopy(RecordBuffer_Temp, 0, RecordBuffer_Output, 0, Buffer_length);

        //將原本的RecordBuffer清空，從RecordBuffer_Temp新建一個減少給Audiotrack使用的資料大小之RecordBuffer
        RecordBuffer = new byte[RecordBuffer_Temp.length - RecordBuffer_Output.length];
        System.arraycopy(RecordBuffer_Temp, Buffer_length, RecordBuffer, 0, RecordBuffer.length);


        return RecordBuffer_Output;
    }

    /**
     * Before the first chunk this returns 0.
     */
    public int Lenguth() {

        if (RecordBuffer == null)
            return 0;
        else
            return RecordBuffer.length;
    }

}
