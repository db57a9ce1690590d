/*
 * Holds a growing first-in, first-out queue of PCM bytes. REBuffer_main appends each incoming
 * chunk, and REBuffer_OutPut removes a fixed-size slice from the front. Each append and each
 * removal allocates a new array and copies the whole buffer. The methods that change the buffer
 * are synchronized on the instance, so an append and a removal never interleave.
 */
package com.dalravik;

public class RecordBuffer {

    public byte[] RecordBuffer;

    public byte[] RecordBuffer_Temp;

    public byte[] RecordBuffer_Output;

    public int RecordBuffer_index=0;

    public synchronized void REBuffer_main(byte[] pcmdatabuffer){

        // While RecordBuffer_index is 0 the buffer is replaced by a copy of this chunk, and
        // anything already buffered is discarded; later calls append instead.
        if(RecordBuffer_index==0){
            RecordBuffer =new byte[pcmdatabuffer.length];
            RecordBuffer_Output=null;
            System.arraycopy(pcmdatabuffer,0,RecordBuffer,0,pcmdatabuffer.length);
        }else
        REBuffer_Copy(pcmdatabuffer);

        // The counter restarts at 2, not 0, after int overflow: at Integer.MAX_VALUE it becomes
        // negative, the next call appends and then sets it to 2, so the replace branch only runs
        // on the first call.
        if(RecordBuffer_index<0)
            RecordBuffer_index=2;
        else RecordBuffer_index++;
    }

    public synchronized void REBuffer_Copy(byte[] pcmdatabuffer){

        // RecordBuffer must already be non-null here. Example: 6 buffered bytes plus a 4-byte
        // chunk give a 10-byte array with the chunk at offset 6.
        RecordBuffer_Temp=new byte [RecordBuffer.length+pcmdatabuffer.length];

        System.arraycopy(RecordBuffer,0,RecordBuffer_Temp,0,RecordBuffer.length);
        System.arraycopy(pcmdatabuffer,0,RecordBuffer_Temp,RecordBuffer.length,pcmdatabuffer.length);

        RecordBuffer=new byte [RecordBuffer_Temp.length];
        System.arraycopy(RecordBuffer_Temp,0,RecordBuffer,0,RecordBuffer_Temp.length);

        RecordBuffer_Temp=null;
        RecordBuffer_Output=null;


    }

    // Takes the first Buffer_length bytes off the buffer; null if not enough are buffered, as
    // before the first chunk arrives
    public synchronized byte[] REBuffer_OutPut(int Buffer_length){
        if (RecordBuffer == null || RecordBuffer.length < Buffer_length){ return null;}

        RecordBuffer_Output=new byte[Buffer_length];
        RecordBuffer_Temp=new byte [RecordBuffer.length];

        System.arraycopy(RecordBuffer,0,RecordBuffer_Temp,0,RecordBuffer.length);
        System.arraycopy(RecordBuffer_Temp,0,RecordBuffer_Output,0,Buffer_length);
        // Example: with 10 bytes buffered and Buffer_length 4, bytes 0–3 are returned and the old
        // bytes 4–9 become the new 6-byte buffer.
        RecordBuffer=new byte [RecordBuffer_Temp.length-RecordBuffer_Output.length];
        System.arraycopy(RecordBuffer_Temp,Buffer_length,RecordBuffer,0,RecordBuffer.length);

        return RecordBuffer_Output;
    }

    /**
     * Returns 0 before the first chunk arrives.
     */
    public int Lenguth(){
        if (RecordBuffer == null)
            return 0;
        return RecordBuffer.length;
    }

}
