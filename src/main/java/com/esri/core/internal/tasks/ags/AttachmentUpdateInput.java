/*
 * Holds what an attachment update needs: the feature's object id, the attachment id, the new
 * content as either a File or an InputStream with its own name, a file name, and an optional
 * gdbVersion. Each public constructor sets one content source and leaves the other null.
 * UpdateAttachmentTask reads these fields through the getters.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ActionInput;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public class AttachmentUpdateInput extends ActionInput
{

	private static final long	serialVersionUID	= 1L;
	long						objectId;
	File						file;
	long attachmentId;
    InputStream inputStream;
    String inputFileName;
	String						fileName;
    String                      gdbVersion;

	/**
	 * Chains to the private constructor for the ids and name; inputStream and inputFileName stay
	 * null.
	 */
	public AttachmentUpdateInput(long objectId, long attchmentId, File file, String fileName)
	{
		this(objectId, attchmentId, fileName);
		this.file = file;
	}

    /**
     * In this stream variant, file stays null, which is what makes UpdateAttachmentTask take the
     * stream branch.
     */
    public AttachmentUpdateInput(long objectId, long attchmentId, InputStream stream, String inputFileName,
                                 String fileName)
    {
        this(objectId, attchmentId, fileName);
        this.inputStream = stream;
        this.inputFileName = inputFileName;
    }

    private AttachmentUpdateInput(long objectId, long attchmentId, String fileName)
    {
        this.objectId = objectId;
        this.attachmentId = attchmentId;
        this.fileName = fileName;
    }

	public long getObjectId()
	{
		return objectId;
	}

	public long getAttachmentId()
	{
		return attachmentId;
	}

	public File getFile()
	{
		return file;
	}

    public InputStream getInputStream()
    {
        return inputStream;
    }

	public String getFileName()
	{
		return fileName;
	}

    public String getInputFileName()
    {
        return inputFileName;
    }

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getGdbVersion()
	{
		return gdbVersion;
	}

	public void setGdbVersion(String gdbVersion)
	{
		this.gdbVersion = gdbVersion;
	}

	@Override
	public Map<String, String> generateRequestParams()
	{
		// UpdateAttachmentTask builds its multipart form from the getters and does not call this
		// method.
		return null;
	}

	@Override
	public boolean validate()
	{
        return true;
	}
}
