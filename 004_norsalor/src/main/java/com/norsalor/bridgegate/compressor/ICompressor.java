package com.norsalor.bridgegate.compressor;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.File;
import java.util.HashMap;

/**
 * Archive operations for workflow sessions. Obtain instances from CompressorFactory rather than
 * constructing them, so each caller works on its own clone.
 */
public interface ICompressor {
    //doesn't remove files
    //appends the files in the folder to the archive
    public boolean appendFromArchive(String folder, File compFile, WFSession wfsession, IWorkflowItem caller, String prefix) throws Exception;

    //doesn't remove files
    //appends the files to the archive file
    public boolean appendFromArchive(String folder, File compFile, WFSession wfsession, IWorkflowItem caller, String prefix, String filter) throws Exception;

    //doesn't remove files
    //appends the files to the archive file
    public boolean addFile(String folder, String fileName, File compFile, WFSession wfsession) throws Exception;

    //doesn't remove files.
    public DataStream addFiles(String Folder, HashMap<String, String> filemap, WFSession wfsession, IWorkflowItem caller) throws Exception;

    //doesn't remove files.
    public DataStream addFiles(String Folder, HashMap<String, String> filemap, WFSession wfsession, IWorkflowItem caller, String prefix) throws Exception;

    //doesn't remove files.
    public DataStream addFiles(String Folder, WFSession wfsession, IWorkflowItem caller) throws Exception;

    //doesn't remove files.
    public DataStream addFiles(String Folder, WFSession wfsession, IWorkflowItem caller, String filter) throws Exception;

    //removes files for the wfsession from compressor temp folder, or removes
    //files after the adapter is finished
    public String[] extract(String Folder, String filter, WFSession wfsession, IWorkflowItem caller, IAdapter adapter) throws Exception;

    //removes files for the wfsession from compressor temp folder, or removes
    //files after the adapter is finished
    public String[] extract(String Folder, String filter, WFSession wfsession, IWorkflowItem caller, IAdapter adapter, String context_id) throws Exception;

    //getFileAsBytes and getFileAsString still open the compressor file in case
    //they were accidentally put in a loop, but we don't try to extract the
    //archive contents because we are only ever going to need one file

    public byte[] getFileAsBytes(String cmp_file, String context_id, String filepath) throws Exception;

    /**
     * Like getFileAsBytes, this opens the archive but reads only the one requested entry instead
     * of extracting everything.
     */
    public String getFileAsString(String cmp_file, String context_id, String filepath) throws Exception;

    /**
     * Each caller needs a separate instance, because CompressorFactory holds one shared prototype
     * per type and returns only clones of it.
     */
    public Object clone(); //use the factory to create a compressor and then clone it.
}
