/*
 * Runs one XMODEM file transfer over a caller-supplied OutputStream, either receiving blocks into
 * a local file or sending a local file as blocks. Bytes from the port are fed one at a time
 * through write(), which routes them to the receive or send state machine according to the mode.
 * Both machines keep their position in the shared, synchronized rxState field and report the
 * outcome to the XmodemCompleteCallback through done(). An xMdmTimer keeps one pending deadline on
 * its own Timer thread and injects SM_TIMEOUT when the state has not reached an expected value in
 * time. In send mode each block is read, framed and written on a new SendBlock thread. The
 * constructor opens the file and doStart must follow it; until then write() drops every byte.
 */
package os.util.xmodem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import os.log.LogFactory;

/**
 * XMODEM  file transfer.
 */
public class Xmodem {

    protected final static Logger log = LogFactory.getLogger("util");

    /**
     * The receiver stores this byte as a space (0x20) but still adds its raw value to the
     * checksum.
     */
    public final byte CPMEOF     = 0x1A; // ASCII SUB        
    /**
     * Checked against errorcount, which counts timeouts, bad checksums, wrong block numbers and
     * unexpected replies over the whole transfer, not per block.
     */
    public final int  MAXERRORS  = 10;
    public final int  SECSIZE    = 128;
    public final int  SECSIZE1K  = 1024;
    public final int  SENTIMOUT  = 30000;
    public final int  SLEEP      = 2000;    
    public final int  BYTE_TIMEOUT       = 1000; // ms
    public final int  RX_PAYLOAD_TIMEOUT = 30000; // ms
         
    //xmodemCodes
    public final byte SOH             = 0x01; // 128 byte rx mode
    public final byte XON             = 0x11;
   
    public final byte STX             = 0x02; // 1KB rx mode
    public final byte EOT             = 0x04;
    public final byte ACK             = 0x06;
    public final byte NAK             = 0x15;
    public final byte START_1K        = (byte)'C'; // alternative NAK 
    
    // rx states
    public final byte XMODEM_IDLE          = 0;
    public final byte WAIT_FOR_SOH         = 1;
    public final byte WAIT_FOR_BC          = 2;
    public final byte WAIT_FOR_NOT_BC      = 3;
    public final byte GETTING_PAYLOAD      = 4;
    public final byte WAIT_FOR_BYTES       = 5;
    public final byte PAYLOAD_COMPLETE     = 6;
    
    // tx states    
    public final byte WAIT_FOR_ACK         = 1;
    public final byte GOT_ACK              = 2;
    public final byte WAIT_FOR_NAK         = 3;
    public final byte GOT_NAK              = 4;
    public final byte WAIT_FOR_LAST_ACK    = 5;
    public final byte WAIT_FOR_EOT_ACK     = 7;
    
    // sm events
    public final byte SM_START             = 10;
    public final byte SM_TIMEOUT           = 11;
    public final byte RX_SOH               = 12;
    public final byte RX_BC                = 13;
    public final byte RX_NOT_BC            = 14;
    public final byte SM_RESTART           = 15;
    public final byte RX_EOT               = 16;
    public final byte RX_BYTE              = 17;
    
    public static final int XMODEM_MODE_RECEIVE_FILE   = 1;
    public static final int XMODEM_MODE_SEND_FILE      = 2;

    protected OutputStream outStream;
    /**
     * index is the position in sector, used by the receive machine while filling a block and by
     * SendBlock while padding and summing; checksum16 is the 16-bit sum for 1K blocks.
     */
    char index,checksum16;    
    byte character;
    /**
     * All are bytes, so counting wraps: blocknumber 127 + 1 becomes -128, which still goes out on
     * the wire as 0x80.
     */
    byte  bytecount,blocknumber,expectedBlocknumber,checksum;
    /**
     * A single buffer reused for every block; each new block overwrites it.
     */
    byte sector[];
    /**
     * nbytes is the count from the last file read; errorcount is zeroed only by doStart, so a good
     * block does not reset it.
     */
    int nbytes,errorcount, mode;
    private final XmodemCompleteCallback parentProcess;
    String zfile;
    Thread zThread = null;
    /**
     * Read and written from the caller's thread, the timer thread and SendBlock threads, hence
     * access only through the synchronized getRxState and putRxState.
     */
    int rxState;
    FileOutputStream fos = null;                   
    DataInputStream inStream;
    boolean is1K = false;
    /**
     * Created in doStart; the state machines use it without a null check, which is why write()
     * must drop bytes while the state is still idle.
     */
    xMdmTimer xTimer=null;
    
        
    /**
     * On an open failure done(false) is called from inside the constructor, so the callback fires
     * before the caller holds the object, and fos or inStream stays null so doStart later does
     * nothing.
     */
    public Xmodem(OutputStream outputStream, int mode, String zfile, XmodemCompleteCallback parent) {            
            
        this.outStream = outputStream;
        this.mode = mode;
        this.parentProcess = parent;
        
        if (mode == XMODEM_MODE_RECEIVE_FILE ) {
            this.zfile = zfile;
            log.fine ("init for zmodem receive " + zfile);
            sector = new byte[SECSIZE];
            this.rxState = XMODEM_IDLE;

            // Any existing file at the path is removed before a new one is opened for writing.
            File rxFile = new File(this.zfile);
            if (rxFile.exists()) {
                rxFile.delete();
            }
            try {
                this.fos = new FileOutputStream(this.zfile);
            }
            catch (FileNotFoundException ex) {
                log.severe("cannot open " + this.zfile);
                done(false);
            }
        }
        else if (mode == XMODEM_MODE_SEND_FILE){
            
            this.zfile = zfile;
            
            // is1K still has its field-initializer value here, so the buffer size follows that
            // value: 1024 bytes if true, 128 if false.
            if (is1K)
                this.sector = new byte[SECSIZE1K];
            else
                this.sector = new byte[SECSIZE];
            
            this.rxState = XMODEM_IDLE;

            log.fine ("init for zmodem send " + this.zfile);
            File txFile = new File(this.zfile);
            // With no file, done(false) reports failure and the method returns before inStream is
            // assigned.
            if (!txFile.exists())
            {
                log.warning("zmodem send file not found " + this.zfile);
                done(false);
                return;
            }                
            
            try {
                this.inStream = new DataInputStream(new FileInputStream(this.zfile));
            }
            catch (FileNotFoundException ex) {
                log.severe("cannot open "+ this.zfile);
                done(false);
            }
        }
    }

    /**
     * Must be called after construction; until then rxState is XMODEM_IDLE and write() drops every
     * byte. It does nothing when the constructor could not open the file and has reported the
     * failure, so write() keeps dropping every byte.
     */
    public void doStart() {
    
        if (mode == XMODEM_MODE_RECEIVE_FILE && fos != null) {
            // wait for the file's blockheader, or an end-of-file error
            log.warning("Starting file receive...");
            errorcount=0;
            expectedBlocknumber=1;
            // This value is never used: WAIT_FOR_NOT_BC resets checksum to 0 before any payload
            // byte is summed.
            checksum=(byte)'w';
            xTimer = new xMdmTimer();
            // SM_START sends the first NAK, which asks the sender for 128-byte blocks with an
            // 8-bit checksum.
            xmodemRxSM(SM_START,(byte)0);        
        }
        
        else
        if (mode == XMODEM_MODE_SEND_FILE && inStream != null) {
            errorcount =0;
            blocknumber=1;
            checksum16=0;
            checksum=0;
                    
            log.warning("Starting file send...");
            xTimer = new xMdmTimer();
            // The sender transmits nothing at start; it waits for the receiver's NAK or 'C' in
            // WAIT_FOR_NAK.
            xmodemTxSM(SM_START,(byte)0);
        }
    }
    
    /**
     * done with the transfer. Finish up app code
     */
    public final void done(boolean success) {
        // Going idle first makes write() return false and makes any pending TimeoutTask do
        // nothing.
        this.putRxState(XMODEM_IDLE);
        // The send file is closed once the transfer ends, whatever the outcome.
        if (inStream != null) {
            try {
                inStream.close();
            }
            catch (IOException ex) {
                log.severe("cannot close " + this.zfile);
            }
        }
        // Runs on whichever thread ended the transfer: the caller of write(), the timer thread or
        // a SendBlock thread.
        this.parentProcess.XmodemDone(success);            
    }
    
    /**
     * rx byte.
     * 
     * @param in character byte read from the rs232 port 
     */
    public boolean write(int in) {
 
        // Returns false only while idle, that is before doStart, after done(), or when the file
        // could not be opened; otherwise the state machine runs on the caller's thread.
        if (this.getRxState() == XMODEM_IDLE) {
            return false;
        }
        else {
            if (mode == XMODEM_MODE_RECEIVE_FILE)
                xmodemRxSM(RX_BYTE, (byte)in);
            else if (mode == XMODEM_MODE_SEND_FILE) {
                xmodemTxSM(RX_BYTE, (byte)in);
            }
            return true;
        }       
    }
    
    /**
     * write a char to whatever output stream we have
     */
    protected void putchar(int c){
        try {
            // OutputStream.write(int) sends only the low 8 bits, so a sign-extended byte such as
            // (byte)~1, which is -2, goes out as 0xFE. Errors are only logged and the caller
            // carries on.
            this.outStream.write(c);
        } catch (IOException ex) {
            log.severe("cannot write to I/0");
        }
    }

    /**
     * write a block of bytes to whatever output stream
     */
    protected void putblock(byte [] block){
        try {
            this.outStream.write(block);
        } catch (IOException ex) {
            log.severe("cannot write to I/0");
        }
    }
/**
 * xmodem rx state machine.
 * 
 * @param event       // sm events
 * @param xmodemCode  // received xmodem byte
 */  
    protected void xmodemRxSM(int event, byte xmodemCode){

           
        // SM_START falls through to SM_RESTART on purpose: wait for a block header, then send NAK.
        switch(event) {
            case SM_START:
                log.info("xmodemRxSM start");
            
            case SM_RESTART:
                this.xTimer.stopTimer();
                // The deadline waits for WAIT_FOR_BC, the state after an SOH; if the state is
                // still WAIT_FOR_SOH after 2000 ms, SM_TIMEOUT fires and the SOH wait starts again
                // with a fresh NAK.
                this.xTimer.startTimer(SLEEP, WAIT_FOR_BC); 
                this.putRxState(WAIT_FOR_SOH);
                // After a good block the restart sends no NAK, because the caller sends ACK right
                // after it.
                if (event == SM_START)
                    putchar(NAK); // ask for 128 byte mode 
                break;

            case SM_TIMEOUT: 
                // a timer went off
                errorcount++;
                // Example: errorcount goes from 9 to 10 on the tenth error, so this test fails and
                // the transfer ends. Below that, only a timeout while waiting for SOH is retried.
                if (errorcount < MAXERRORS) {
                    if (this.getRxState() == WAIT_FOR_SOH)
                        xmodemRxSM(SM_START, (byte)0);
                    else {
                        log.severe("xmodemRxSM transfer failed.  timeout in state " + getRxState());
                        done(false);
                    }
                } else{
                    log.severe("xmodemRxSM transfer failed, too many errors ");
                    done(false);
                }
                break;       
            case RX_BYTE:
                switch (this.getRxState()) {

                    case WAIT_FOR_SOH:                          
                        
                        if (xmodemCode == SOH) {
                            log.fine("xmodemRxSM got SOH");
                            this.putRxState(WAIT_FOR_BC);
                            // start a block-complete timer
                            xTimer.stopTimer();
                            // The block number, its complement and the move into GETTING_PAYLOAD
                            // must all happen within BYTE_TIMEOUT of the SOH.
                            xTimer.startTimer(BYTE_TIMEOUT, GETTING_PAYLOAD);
                            break;
                        }
                        else if (xmodemCode == EOT) { // end-of-transmission
                            // done receiving
                            done(true);
                            putchar(ACK);
                            putchar(ACK);
                            putchar(ACK);
                            log.info("xmodemRxSM transfer complete with " + errorcount + " errors");
                            try {
                                fos.close();
                            }
                            catch (IOException ex) {
                                log.severe("xmodemRxSM cannot close "+fos.toString());
                            }
                        }
                        break;
                        
                    case WAIT_FOR_BC:
                        // Compared as bytes, so the sender's block 256, sent as 0x00, matches
                        // expectedBlocknumber after it wraps from -1 to 0.
                        this.blocknumber = xmodemCode; 
                        if (expectedBlocknumber == this.blocknumber)
                            this.putRxState(WAIT_FOR_NOT_BC);
                        else {
                            log.warning("xmodemRxSM - wrong blocknumber " + this.blocknumber + " expected " + expectedBlocknumber);
                            xmodemRxSM(SM_START, (byte)0);
                            this.errorcount++;
                        }
                        break;
                        
                    case WAIT_FOR_NOT_BC:
                        
                        // The byte is widened to an int before ~. Example: block 1 comes with
                        // complement 0xFE, which is byte -2, and ~(-2) is 1, so the check passes.
                        if (this.blocknumber == ~xmodemCode) {                            
                            this.checksum = 0; // reset checksum
                            this.index = 0;    // reset data array index 
                                    
                            this.putRxState(GETTING_PAYLOAD);
                            // start payload-complete timer
                            xTimer.stopTimer();
                            // The whole 128-byte payload plus checksum has 30 seconds to reach
                            // PAYLOAD_COMPLETE; a timeout while still in GETTING_PAYLOAD fails the
                            // transfer.
                            xTimer.startTimer(RX_PAYLOAD_TIMEOUT, PAYLOAD_COMPLETE);
                            
                            log.fine("xmodemRxSM - getting payload ");
                        }
                        else {
                            log.warning("xmodemRxSM - blocknumber " + this.blocknumber + " doesnt match not blocknumber " + ~xmodemCode);
                            xmodemRxSM(SM_START, (byte)0);
                        }
                        
                        break;
                        
                    case GETTING_PAYLOAD:
                        
                        // Bytes 0 to 127 go into sector; the byte that arrives when index is
                        // already 128 is taken as the checksum.
                        if (this.index < SECSIZE) {           
                           
                                if (xmodemCode != CPMEOF)
                                    this.sector[this.index] = xmodemCode;
                                else
                                    this.sector[this.index] = 0x20;
                                this.index++;
                                // The byte sum wraps at 8 bits, for example 0x80 + 0x80 gives 0,
                                // which matches the sender's byte-typed sum.
                                this.checksum += xmodemCode;
                        }
                        
                        else {
                                this.putRxState(PAYLOAD_COMPLETE);
                        
                                if (this.checksum == xmodemCode) {
                                
                                    try {
                                        log.fine("xmodemRxSM writing block "+this.blocknumber+" to "+this.fos.toString());
                                        // The full 128-byte sector is written, so any padding the
                                        // sender added ends up in the file, with 0x1A bytes stored
                                        // as spaces.
                                        this.fos.write(this.sector);
                                        log.fine("xmodemRxSM write complete");
                                        // The expected block advances only after the sector
                                        // reaches the file; a failed write ends the transfer and
                                        // sends NAK, on which the sender gives up too.
                                        expectedBlocknumber++ ;
                                        // The restart puts the state back to WAIT_FOR_SOH before
                                        // the ACK goes out, so a sender that answers at once with
                                        // the next SOH is not missed.
                                        xmodemRxSM(SM_RESTART, (byte)0);
                                        putchar(ACK);
                                    }
                                    catch (IOException e){
                                        log.warning("xmodemRxSM write failed, blocknumber "+this.blocknumber);
                                        done(false);
                                        putchar(NAK);
                                    }
                                }
                                else {
                                    log.warning("xmodemRxSM Bad checksum - "+ xmodemCode+" expected "+this.checksum );
                                    this.errorcount++;
                                    // SM_START re-sends NAK; expectedBlocknumber is unchanged, so
                                    // the resent copy of the same block is accepted.
                                    xmodemRxSM(SM_START, (byte)0);
                                }
                        }

                        break;
                   
                    // ignore bytes
                    default:
                        log.warning("xmodemRxSM - rx " + xmodemCode + " in state " + this.getRxState());
                        break;
                  }
                  break;

            default:
                 log.warning("xmodemRxSM - rx unknown event " + event + " in state " + this.getRxState());
                 break;

        }
     }
    
/**
 * xmodem tx state machine.
 * 
 * @param event       // sm events
 * @param xmodemCode  // received xmodem byte
 */  
    protected void xmodemTxSM(int event, byte xmodemCode){
        
        switch(event) {
            
            case SM_START:
                log.info("xmodemTxSM start");

            case SM_RESTART:
                this.putRxState(WAIT_FOR_NAK);
                this.xTimer.stopTimer();
                // The receiver's NAK must arrive within SLEEP; if not, SM_TIMEOUT restarts this
                // wait, up to nine times before the tenth error fails the transfer.
                this.xTimer.startTimer(SLEEP, GOT_ACK); 
                break;

            case SM_TIMEOUT: 
                log.warning("xmodemTxSM timed out in state " + this.getRxState());
                // a timer went off
                errorcount++;

                if (errorcount < MAXERRORS) {
                   if (this.getRxState() == WAIT_FOR_NAK)
                       this.xmodemTxSM(SM_RESTART, (byte)0);
                   
                   if (this.getRxState() == WAIT_FOR_ACK) {
                   }
                }
                else{
                    log.severe("xmodemTxSM transfer failed, too many errors ");
                    done(false);
                }
                break;

                
            case RX_BYTE:
                    
                switch (xmodemCode){
                    
                    // A NAK after a block or EOT has gone out ends the transfer; the block is not
                    // sent again. The return skips the trailing error-count check.
                    case NAK:
                        switch (this.getRxState()) {
                            
                            case WAIT_FOR_ACK:
                                
                            case WAIT_FOR_LAST_ACK:
                            
                            case WAIT_FOR_EOT_ACK:       
                                
                                log.severe("xmodemTxSM transfer failed, NAK received in state " + getRxState());
                                this.xTimer.stopTimer();           
                                done(false);
                                return;
                        }                    
                }                                
                
                switch (this.getRxState()) {
         
                    case WAIT_FOR_ACK:
                        if (xmodemCode == ACK) {
                            
                            this.putRxState(GOT_ACK);
                            // The block number advances only on ACK, and the new SendBlock thread
                            // reads the next chunk of the file into sector.
                            this.blocknumber++;
                            // The block is sent on its own thread so that write() returns to its
                            // caller without waiting for the file read and output.
                            new SendBlock().start();
                        }
                        else {
                            log.warning("xmodemTxSM - got " + xmodemCode  + " waiting for ACK");
                            this.errorcount++;
                        }
                        break;
                        
                    // wait for 'C' or XMODEM/NAK
                        
                    case WAIT_FOR_NAK:
                        // && binds tighter than ||: 'C' starts a 1K transfer and NAK starts a
                        // 128-byte one. With is1K false, a 'C' is only logged and ignored.
                        if (xmodemCode == START_1K && this.is1K || xmodemCode == NAK && !this.is1K ) {
                            this.putRxState(GOT_ACK);
                            new SendBlock().start();
                            
                        } else
                            log.fine("xmodemTxSM - got " + xmodemCode + " waiting for NAK");
                        break;
                        
                    case WAIT_FOR_LAST_ACK:
                        
                        if (xmodemCode == ACK ) {                       
                            this.putRxState(GOT_ACK);
                            putRxState(WAIT_FOR_EOT_ACK);
                            // The final short block was acknowledged, so EOT closes the transfer
                            // and the machine waits for its ACK.
                            putchar(EOT);
                        }
                        else {
                            log.warning("xmodemTxSM - got " + xmodemCode  + " waiting for last ACK");
                            this.errorcount++;
                        }
                        break;
                        
                    case WAIT_FOR_EOT_ACK:
                        if (xmodemCode == ACK) {
                            
                            this.putRxState(GOT_ACK);
                            done(true);
                            log.info("xmodemTxSM transfer completed with " + errorcount + " errors");
                        }
                        else {
                            log.warning("xmodemTxSM - got " + xmodemCode  + " waiting for EOT ACK");
                            // Any reply other than ACK makes the sender send EOT again.
                            putchar(EOT);
                            this.errorcount++;
                        }
                        break;
                        
                    // Reached in GOT_ACK, while a SendBlock thread is still preparing the next
                    // block; bytes there are logged and dropped.
                    default:
                        log.warning("xmodemTxSM unknown state " + this.getRxState());
                        break;
                }
                break;
            default:
                
                break;
        }
        
        // This only logs; the transfer is ended on the error count in the SM_TIMEOUT branch.
        if (this.errorcount >= MAXERRORS) {
            log.severe("xmodemTxSM transfer failed, too many errors");
        }
    }
    
    /**
    * Get State. 
    * @return the rxState
    */
    public synchronized int getRxState() {
        return rxState;
    }

    /**
     * Put State
     * @param state the rxState to set
     */
    public synchronized void putRxState(int state) {
        this.rxState = state;
        // Wakes any thread waiting on this object's monitor after a state change.
        notifyAll();
        log.fine("zmodem state is "+state);
    }
    
   
/**
* Timer.
*/    
    class xMdmTimer{

        long milliseconds;
        TimeoutTask ttask;
        /**
         * Each xMdmTimer owns one java.util.Timer, whose background thread runs the TimeoutTask,
         * so timeouts call into the state machines concurrently with write().
         */
        Timer timer = new Timer();
        /**
         * The state the machine is expected to have reached by the deadline; reaching it in time
         * means no timeout.
         */
        int state;

                        
        public void startTimer (int msTimeout, int state) {
            
                // Cancelling any earlier task keeps at most one deadline pending, so a new
                // startTimer replaces rather than adds to the old one.
                if (ttask != null) 
                    ttask.cancel();

                this.milliseconds = msTimeout;                           
            
                this.state = state;
                ttask =  new TimeoutTask();
                timer.schedule(ttask, milliseconds); 
        }


        public void stopTimer () {

                if (ttask != null) 
                    ttask.cancel();
        }
        
        class TimeoutTask extends TimerTask {
       
            @Override
            public void run(){

                int stateNow = getRxState();
                                    

                // Example: a receive deadline set for WAIT_FOR_BC (2) finds WAIT_FOR_SOH (1), so
                // it fires; finding 2, or idle after done(), it does nothing.
                if( stateNow  != state && stateNow != XMODEM_IDLE ){
                    if (mode == XMODEM_MODE_RECEIVE_FILE) {
                        // The expected state is passed in the byte argument, which the SM_TIMEOUT
                        // handling does not read.
                        xmodemRxSM(SM_TIMEOUT, (byte) state);
                    }
                    else if( mode == XMODEM_MODE_SEND_FILE) {
                        xmodemTxSM(SM_TIMEOUT, (byte) state);
                    }
                    log.warning("xMdmTimer timeout waiting " + milliseconds + " ms for state - " + state +
                    " current state is " + getRxState());
                }
                
                this.cancel();

            }     
        }           
    }

/** 
 * Task to send a block in its own thread.
 */
    class SendBlock extends Thread {

        @Override
        public void run() {
            
            try{
                // Reads up to sector.length bytes; a short read marks the final block, and end of
                // file (-1) ends the transfer with EOT.
                nbytes = inStream.read(sector);
                
                if (nbytes < 0) {
                   putRxState(WAIT_FOR_EOT_ACK);
                   putchar(EOT);
                }
                else if (nbytes == 0) {
                   // A zero count changes no state and arms no timer.
                   log.severe("zero length file read block " + blocknumber);
                }
                else {
                   log.fine("sending block " + blocknumber);
                   int secSize = (is1K? SECSIZE1K : SECSIZE);
                   // Pads the unread tail with spaces, e.g. 44 bytes read leave positions 44 to
                   // 127 filled with 0x20.
                   if (secSize-nbytes > 0){

                       index = (char) nbytes;

                       while (index < secSize) {
                       sector[index] = 0x20;
                       index++;
                       }
                   }

                   // A full sector means more may follow; a short one makes the next ACK trigger
                   // EOT. The state is set before the block goes out, so a quick ACK is not missed.
                   if (nbytes == secSize)
                       putRxState(WAIT_FOR_ACK);
                   else
                       putRxState(WAIT_FOR_LAST_ACK);

                   if (xTimer.timer != null)
                   xTimer.stopTimer();

                   // The ACK for this block is expected within SLEEP; the ACK handler sets
                   // GOT_ACK, which meets this deadline.
                   xTimer.startTimer(SLEEP, GOT_ACK); 

                   // write the block prefix 

                   if (is1K)
                       putchar(STX);
                   else
                       putchar(SOH);

                   // The block number and its one's complement, e.g. 0x01 then 0xFE, let the
                   // receiver check the header.
                   putchar(blocknumber);
                   putchar((byte) ~blocknumber);

                   // write the sector data
                   putblock(sector);

                   // write the checksum        
                   if (is1K) {
                       // 1K blocks use a 16-bit sum of the bytes, each sign-extended, e.g. 0x80
                       // adds 0xFF80.
                       checksum16 = 0;
                       index = 0;

                       while (index < SECSIZE1K) { 
                           checksum16 += sector[index]; 

                           index++;                     
                       }

                       // Sent high byte first, then low byte.
                       putchar((byte) ((checksum16 & 0xff00) >> 8)); 
                       putchar((byte) (checksum16 & 0x00ff));
                   }
                   else{
                       // An 8-bit sum over all 128 bytes, padding included, wrapping as the
                       // receiver's does.
                       checksum = 0;
                       index = 0;

                       while (index < SECSIZE) { 
                           checksum += sector[index]; 

                           index++;                     

                       }

                       putchar(checksum);
                   }


                }



                }
                catch (IOException ex){
                   log.severe("failed reading file "+ ex);
                   // A read failure ends the transfer: done(false) sets the state idle and
                   // notifies the parent.
                   done(false);
                }
        }
    }
}
