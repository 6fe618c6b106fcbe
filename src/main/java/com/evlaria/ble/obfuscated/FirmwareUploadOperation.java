/*
 * Drives a firmware update as a chain of commands in which each completion handler picks the next
 * command and issues it through setCurrentOperation. The fields sentBytes, chunkBytes, offset and
 * totalLength carry position bookkeeping between steps. Each TransferStatusCommand reply resets
 * them. Status callbacks only end the operation: by failure, by an acknowledged reset, or by an
 * acknowledged abort. The status check retried after a chunk error runs on a separate scheduler
 * thread and re-enters the same chain.
 */
package com.evlaria.ble.obfuscated;

import com.obladex.ble.util.ByteUtils;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Upload flow: enter OTA, read the device's stored transfer length, then send chunks from zero,
 * resume from that length, or go straight to verify. A verified file leads to a reset. uploadListener
 * receives chunk data and progress.
 */
public class FirmwareUploadOperation extends BleOperation
{
    private Listener uploadListener;
    private byte[] firmware;
    
    /**
     * Last fraction reported to uploadListener; only changes larger than 0.001 are reported.
     */
    private float progress;
    /**
     * Passed with each chunk after TransferTimer adjusts it.
     */
    private float rate;
    /**
     * Bytes confirmed by completed chunks since sentBytes; the next chunk starts at sentBytes +
     * chunkBytes.
     */
    private long chunkBytes;
    /**
     * Position where fresh chunk sending begins: set by an accepted resume, clamped by an offset
     * reading, or reset to 0.
     */
    private long sentBytes;
    /**
     * Length most recently reported by TransferStatusCommand or TransferOffsetCommand, or set to
     * the image size after a verify with status 5.
     */
    private long totalLength;
    /**
     * Resume point: starts at the reported length and is stepped back by 2048 while the device
     * answers status 3.
     */
    private long offset;
    
    private ScheduledExecutorService executor;
    /**
     * Counts retried chunk failures with error code 4. It is not reset, so one operation retries
     * at most twice in total.
     */
    private int retryCount;
    
    public interface Listener
    {
        void onSuccess(FirmwareUploadOperation operation);
        void onProgress(FirmwareUploadOperation operation, float progress);
        void onChunk(FirmwareUploadOperation operation, byte[] data, float rate);
    }
    
    public FirmwareUploadOperation(BleOperation.Listener bleListener, Listener listener, byte[] firmware)
    {
        super(bleListener);
        this.progress = 0;
        // Kept unless a SelectFirmwareCommand completes with status 0.
        this.rate = 48.75f;
        
        this.uploadListener = listener;
        this.firmware = firmware;
    }
    
    private BaseCommand createOperation(Class<? extends BaseCommand> type)
    {
        BaseCommand result = null;
        
        if (type.equals(SelectFirmwareCommand.class))
        {
            result = new SelectFirmwareCommand();
            ((SelectFirmwareCommand) result).buildRequest();
        }
        else if (type.equals(OtaEnterRequest.class))
        {
            result = new OtaEnterRequest();
            ((OtaEnterRequest) result).buildRequest();
        }
        else if (type.equals(SendChunkCommand.class))
        {
            // Example: sentBytes 4096, chunkBytes 2048 and a 7000-byte image give start 6144 and
            // length min(2048, 856) = 856.
            long start = sentBytes + chunkBytes;
            long length = Math.min(2048, firmware.length - start);
            
            SendChunkCommand command = new SendChunkCommand();
            command.buildRequest(start, length, firmware.length);
            
            result = command;
        }
        else if (type.equals(OtaVerifyFileCommand.class))
        {
            OtaVerifyFileCommand command = new OtaVerifyFileCommand();
            command.buildPayload();
            
            result = command;
        }
        else if (type.equals(OtaResetRequest.class))
        {
            OtaResetRequest command = new OtaResetRequest();
            command.buildRequest();
            result = command;
        }
        else if (type.equals(TransferStatusCommand.class))
        {
            TransferStatusCommand command = new TransferStatusCommand();
            command.buildRequest();
            result = command;
        }
        else if (type.equals(TransferOffsetCommand.class))
        {
            // Asks for the point 4 bytes before the reported length, clamped at 0; for example, a
            // length of 2 gives offset 0.
            long offset = Math.max(0, totalLength - 4);
            TransferOffsetCommand command = new TransferOffsetCommand();
            command.buildRequest(offset);
            result = command;
        }
        else if (type.equals(ResumeTransferCommand.class))
        {
            ResumeTransferCommand command = new ResumeTransferCommand();
            // Passes the whole image, the current resume point and the image size.
            command.buildRequest(firmware, 0, offset, firmware.length);
            result = command;
        }
        else if (type.equals(FileAbortCommand.class))
        {
            FileAbortCommand command = new FileAbortCommand();
            command.buildAbortPayload((short)0x5A5B);
            result = command;
            
        }
        return result;
    }
    
    /**
     * The executor is created when needed and shut down once the check is scheduled; the pending
     * check still runs. The status check runs 1000 ms later on the executor's thread, not the
     * caller's, and is skipped if an abort is already current.
     */
    private void scheduleStatusCheck()
    {
        if (executor == null || executor.isShutdown())
        {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        
        executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                if (!(currentOperation instanceof FileAbortCommand))
                {
                    setCurrentOperation(createOperation(TransferStatusCommand.class));
                }
            }
        }, 1000, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    @Override
    public void start()
    {
        super.start();
        setCurrentOperation(createOperation(OtaEnterRequest.class));
    }
    
    public void onReport(int progress, int total, int offset)
    {
        // A nonzero progress value ends the upload: uploadListener gets onSuccess, then the operation
        // fails with state 8.
        if (progress != 0)
        {
            uploadListener.onSuccess(this);

            state = 8;
            listener.onFailure(this);
        }
        else
        {
            // Progress is measured over the part of the image not already covered by sentBytes.
            // Example: a 10000-byte image with sentBytes 4000, chunkBytes 2000 and a reported
            // offset of 1000 gives 3000 / 6000 = 0.5.
            long maxOffset = firmware.length - sentBytes;
            
            if (maxOffset > 0)
            {
                float p = (1.0f * (offset + chunkBytes)) / maxOffset;
                if (Math.abs(this.progress - p) > 0.001f)
                {
                    this.progress = p;
                    uploadListener.onProgress(this, this.progress);
                }
            }
            
            // This path tells uploadListener onSuccess but leaves state and the operation listener
            // untouched.
            if (offset >= total)
            {
                uploadListener.onSuccess(this);
            }
        }
    }
    
    @Override
    public void onOperationStatus(BaseCommand command, int status)
    {
        if (command == null || !command.equals(currentOperation))
            return;
        
        super.onOperationStatus(command, status);
        
        // Status 1, 2 and 3 fail with states 1, 3 and 6. Here status 3 is a failure, not a skip,
        // and currentOperation stays set.
        if (status == 1)
        {
            state = 1;
            listener.onFailure(this);
            return;
        }
        
        if (status == 2)
        {
            state = 3;
            listener.onFailure(this);
            return;
        }      
        
        if (status == 3)
        {
            state = 6;
            listener.onFailure(this);
            return;
        }      

        // A reset with no error status ends the whole upload successfully; the completion handler
        // has no branch for the reset request.
        if (command instanceof OtaResetRequest)
        {
            state = 0;
            listener.onSuccess(this);
            return;
        }            

        // An acknowledged abort, which only cancel issues, becomes a failure with state 7, the
        // same code the base cancel uses.
        if (command instanceof FileAbortCommand)
        {
            state = 7;
            listener.onFailure(this);
            return;
        }            
    }
    
    @Override
    public void cancel()
    {
        // uploadListener is told onSuccess before the abort goes out. A second cancel while the
        // abort is current sends nothing, and failure is reported only when the abort's status
        // arrives.
        if (currentOperation instanceof SendChunkCommand)
        {
            uploadListener.onSuccess(this);
        }
        
        if (!(currentOperation instanceof FileAbortCommand))
        {
            setCurrentOperation(createOperation(FileAbortCommand.class));
        }
    }

    @Override
    public void onOperationComplete(BaseCommand command, int status)
    {
        if (command == null || !command.equals(currentOperation))
            return;
        
        super.onOperationComplete(command, status);
        
        if (status == 1)
        {
            state = 2;
            listener.onFailure(this);
            return;
        }
        
        if (status == 2)
        {
            state = 3;
            listener.onFailure(this);
            return;
        }
        
        if (command instanceof SelectFirmwareCommand)
        {
            SelectFirmwareCommand.SelectResult res = ((SelectFirmwareCommand) command).getResult();
            if (res.status == 0)
            {
                this.rate = (float) res.rate;
            }
            
            // Even if failed, ignore rate
            setCurrentOperation(createOperation(OtaEnterRequest.class));
        }
        else if (command instanceof OtaEnterRequest)
        {
            OtaEnterRequest.OtaEnterResult res = ((OtaEnterRequest) command).getResult();
            if (res.result != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
                       
            setCurrentOperation(createOperation(TransferStatusCommand.class));
        }
        else if (command instanceof TransferStatusCommand)
        {
            TransferStatusCommand.StatusResult res = ((TransferStatusCommand) command).getResult();
            if (res.status != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            // Every status reading restarts the bookkeeping before a path is chosen.
            offset = 0;
            sentBytes = 0;
            chunkBytes = 0;
            totalLength = res.length;
            Class<? extends BaseCommand> cls;
            
            // Example with a 10000-byte image: a length of 12000 or 0 sends from the start, 10000
            // goes to verify, and 6000 resumes with offset 6000.
            if (totalLength > firmware.length)
            {
                cls = SendChunkCommand.class;
            }
            else if (totalLength <= 0)
            {
                cls = SendChunkCommand.class;
            }
            else if (totalLength == firmware.length)
            {
                cls = OtaVerifyFileCommand.class;
            }
            else
            {
                cls = ResumeTransferCommand.class;
                offset = totalLength;
            }
            
            setCurrentOperation(createOperation(cls));
        }
        else if (command instanceof ResumeTransferCommand)
        {
            Class<? extends BaseCommand> cls;
            
            ResumeTransferCommand.ResumeResult res = ((ResumeTransferCommand) command).getResult();
           
            // Status 3 means the resume point was not accepted; it leads to a step back rather
            // than a failure.
            if ((res.status != 0) && (res.status != 3))
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            if (res.status  == 3)
            {
                // Steps back one chunk size: 6000 becomes 3952, then 1904, then 0, and at 0
                // sending starts over from byte 0.
                offset = Math.max(0, offset - 2048);
                if (offset <= 0)
                {
                    sentBytes = 0;
                    cls = SendChunkCommand.class;
                }
                else
                {
                    cls = ResumeTransferCommand.class;
                }
            }
            else
            {
                // An accepted point becomes the base for fresh chunks. If it no longer equals
                // totalLength, as after any step back, the device's length is read again through
                // TransferOffsetCommand.
                sentBytes = offset;
                if (totalLength == sentBytes)
                {
                    cls = SendChunkCommand.class;
                }
                else
                {
                    cls = TransferOffsetCommand.class;
                }
            }
            
            setCurrentOperation(createOperation(cls));
        }
        else if (command instanceof TransferOffsetCommand)
        {
            TransferOffsetCommand.OffsetResult res = ((TransferOffsetCommand) command).getResult();
            if (res.status != 0)
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            // Repeats TransferOffsetCommand until the device reports a length no greater than
            // sentBytes, then clamps sentBytes to that length and sends chunks from there.
            totalLength = res.length;
            Class<? extends BaseCommand> cls;
            
            if (sentBytes >= totalLength)
            {
                sentBytes = totalLength;
                cls = SendChunkCommand.class;
            }
            else
            {
                cls = TransferOffsetCommand.class;
            }
            
            setCurrentOperation(createOperation(cls));
        }
        else if (command instanceof SendChunkCommand)
        {
            SendChunkCommand.ChunkResult res = ((SendChunkCommand) command).getResult();
            SendChunkCommand cmd = (SendChunkCommand) command;
            
            if (res.status != 0)
            {
                // Only error code 4 is retried: the first two such failures schedule the status
                // check, which rereads the device length and picks the path again. uploadListener
                // gets onSuccess in both branches.
                boolean cancelled = (res.errorCode == 4);
                
                if (cancelled)
                {
                    TransferTimer.recordError();
                }
                
                if (cancelled && (retryCount < 2))
                {
                    retryCount += 1;
                    uploadListener.onSuccess(this);
                    scheduleStatusCheck();
                }
                else
                {
                    state = 4;
                    uploadListener.onSuccess(this);
                    listener.onFailure(this);
                }
                
                return;
            }
            
            // A completed chunk advances. Otherwise its bytes are handed to uploadListener to transmit.
            if (cmd.completed)
            {
                TransferTimer.recordSuccess();
                
                // Once the confirmed bytes reach the end of the image, chunkBytes is reset and the
                // file is verified.
                chunkBytes += cmd.getLength();
                if (sentBytes + chunkBytes >= firmware.length)
                {
                    chunkBytes = 0;
                    setCurrentOperation(createOperation(OtaVerifyFileCommand.class));
                }
                else
                {
                    setCurrentOperation(createOperation(SendChunkCommand.class));
                }
            }
            else
            {
                long start = cmd.getOffset();
                long length = cmd.getLength();
                byte[] data;
                // A single chunk covering the whole image passes the array itself. Any other chunk
                // passes a copy of its range, clipped at the end of the image.
                if ((start == 0) && length == firmware.length)
                {
                    data = firmware;
                }
                else
                {
                    data = Arrays.copyOfRange(firmware, ByteUtils.longToInt(start), Math.min(firmware.length, ByteUtils.longToInt(start + length)));
                }
                
                uploadListener.onChunk(this, data, TransferTimer.adjustRate(this.rate));
            }
        }
        else if (command instanceof OtaVerifyFileCommand)
        {
            OtaVerifyFileCommand.VerifyResult res = ((OtaVerifyFileCommand) command).getResult();
            // Status 5 is accepted even with a nonzero result: the position is set to the full
            // image size and a resume check at that point follows. Any other accepted result leads
            // to the reset.
            if ((res.result != 0) && (res.status != 5))
            {
                state = 4;
                listener.onFailure(this);
                return;
            }
            
            if (res.status == 5)
            {
                totalLength = firmware.length;
                offset = totalLength;
                setCurrentOperation(createOperation(ResumeTransferCommand.class));
            }
            else
            {
                setCurrentOperation(createOperation(OtaResetRequest.class));
            }
        }
    }
}
