/*
 * Prepares outgoing mail attachments. compressAttachments can first shrink image files, then gzips
 * every attachment into the output directory and signs each source file. The size helpers split
 * the results by size and add up their lengths. Settings arrive through setters before use: the
 * crypto provider and key must be set before compressAttachments, and the prompter, messages and
 * error listener are needed when an image cannot be resized. The verbose flag is static, so
 * setting it on one instance changes logging for every instance and for the static status
 * recorder.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import com.lannotia.core.crypto.factory.SignerFactory;
import com.lannotia.core.crypto.api.FileProcessor;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.image.ImageResizer;
import com.lannotia.io.GzipFileCopier;
import com.lannotia.vaultletsuite.SuiteUtils;
import com.lannotia.vaultletsuite.callbacks.MessageListener;
import com.lannotia.vaultletsuite.callbacks.UiCallback;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;
import com.lannotia.vaultletsuite.exceptions.SuiteException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.bouncycastle.util.encoders.Base64;

public class AttachmentHandler {

    private static boolean verbose = false;
    
    private boolean traceEnabled = false;
    private boolean logSignatures = false;
    private boolean compressImages = false;
    private boolean constrainedImages = false;
    /**
     * Only read when an image fails to resize; with constrainedImages set, it decides between
     * aborting and falling back to the original.
     */
    private boolean bestEffort = false;
    private MessageListener errorListener = null;
    private UiCallback prompter = null;
    private SignerFactory cryptoProvider = null;
    private Key key = null;
    /**
     * Resizing runs only when this differs from its initial 2048; the same value limits both width
     * and height.
     */
    private int maxImageSize = 2048;
    /**
     * Resized images and gzip outputs are both written under this directory.
     */
    private String outputDirectory = ".";
    private ResourceBundle messages = null;

    public void setVerbose(boolean isVerbose) {
	verbose = isVerbose;
    }

    public void setTraceEnabled(boolean traceEnabled) {
	this.traceEnabled = traceEnabled;
    }

    public void setLogSignatures(boolean doLogSignatures) {
	this.logSignatures = doLogSignatures;
    }

    public void setConstrainedImages(boolean constrainedImages) {
	this.constrainedImages = constrainedImages;
    }

    public void setBestEffort(boolean bestEffort) {
	this.bestEffort = bestEffort;
    }

    public void setMessages(ResourceBundle messages) {
	this.messages = messages;
    }

    public void setCompressImages(boolean compressImages) {
	this.compressImages = compressImages;
    }

    public void setErrorListener(MessageListener l) {
	errorListener = l;
    }
    
    public void setPrompter(UiCallback promptForInput) {
	this.prompter = promptForInput;
    }

    public void setCryptoProvider(SignerFactory factory) {
	this.cryptoProvider = factory;
    }

    public void setKey(Key key) {
	this.key = key;
    }

    public void setMaxImageSize(int maxSize) {
	this.maxImageSize = maxSize;
    }

    public void setOutputDirectory(String directory) {
	this.outputDirectory = directory;
    }

    /**
     * Returns a new array of gzip outputs, one per input, in the same order. Null or empty input
     * gives an empty array before any provider call. The input array is changed in place whenever
     * an image entry is replaced by its resized copy or its original.
     */
    public AttachmentFile[] compressAttachments(AttachmentFile[] source) throws UnsupportedVersionException, SuiteException, IOException {
	if (source == null || source.length == 0) return new AttachmentFile[0];
	AttachmentFile[] result = new AttachmentFile[source.length];
	GzipFileCopier copier = new GzipFileCopier();
	// Created once and reused for every file; only its block size changes per file.
	FileProcessor processor = cryptoProvider.createVerifier(2);
	// The image pass runs only when compression is on and the limit was changed from 2048.
	if (compressImages && maxImageSize != 2048) {
	    Properties compressables = null;
	    String extension;
	    int pos;
	    // Becomes 1 after the user has once accepted a fallback, so later failures in the same
	    // call do not prompt again.
	    int unableToCompressImageFile;
	    File originalImageFile = null;
	    File outFile = null;

	    if (verbose) System.out.println("Iterating attachment files in search of IMAGE resizing and compression candidates...");
	    compressables = ImageResizer.getMimeTypes();
	    extension = "";
	    pos = -1;
	    unableToCompressImageFile = 0;
	    for (int i = 0; i < source.length; i++) {
		extension = "";
		// The extension keeps its leading dot, e.g. photo.Jpeg gives .Jpeg, and the property
		// lookup matches it exactly. A name without a dot gives an empty extension.
		pos = source[i].getName().lastIndexOf(".");
		if (pos != -1) extension = source[i].getName().substring(pos);
		if (verbose) {
		    System.out.println("Looking at [" + source[i].getAttachmentName() + "]");
		    System.out.print("Checking extension [" + extension + "] for compressability...");
		}
		if (compressables.getProperty(extension, null) != null) {
		    if (verbose) System.out.println(" COMPRESSABLE!");
		} else {
		    if (verbose) System.out.println(" doing nothing, this IS NOT a compressable image file");
		    continue;
		}
		try {
		    if (verbose) {
			System.out.println("RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM");
			System.out.println("PRE compression diagnostic: ");
			// In verbose mode the error listener's onComplete is called before and after each
			// image to print a diagnostic.
			errorListener.onComplete();
			System.out.println("RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM");
		    }

		    // The original is located from the parent directory plus the attachment name, not from
		    // the entry's own path.
		    originalImageFile = new File(source[i].getParentFile(), source[i].getAttachmentName());
		    ImageResizer ir = new ImageResizer(originalImageFile);
		    ImageResizer.setDebug(verbose);
		    ir.setLimits(maxImageSize, maxImageSize, 0.7F);
		    ir.resize();
		    // The output name records the result size, e.g. scan.png resized to 2048x1536 becomes
		    // scan.png-resized-to-2048x1536.jpeg. The file is removed when the JVM exits.
		    outFile = new File(new File(outputDirectory),
			    source[i].getAttachmentName() +
			    "-resized-to-" + ir.getResizedWidth() + "x" +
			    ir.getResizedHeight() + ".jpeg");
		    outFile.deleteOnExit();
		    ir.write(outFile);
		    source[i] = new AttachmentFile(outFile.getAbsolutePath(),
						outFile.getName(),
						outFile.length());
		} catch (Throwable oops) {
		    errorListener.onMessage("Unable to compress and resize image [" + i + "] [" +
			    originalImageFile.getAbsolutePath() + "] [" + oops.toString() + "]");
		    oops.printStackTrace();
		    if (verbose) System.out.println("Falling back to originalImageFile [" + originalImageFile.getAbsolutePath() + "]");
		    // if the developer/setup specified hard requirements, ABORT the compresor process,
		    // unless best effort asks for the original image instead
		    if (constrainedImages && !bestEffort) {
			prompter.putString(messages.getString("vmc.unable.to.compress.constrained.images.prompt.msg"),
				messages.getString("vmc.unable.to.compress.constrained.images.prompt.title"));
			throw new SuiteException();
		    } else {
			// else prompt user and ask permission to move forward
			if (unableToCompressImageFile == 0 && !prompter.verifyPair(messages.getString("vmc.unable.to.compress.outgoing.images.prompt.msg"),
				messages.getString("vmc.unable.to.compress.outgoing.images.prompt.title"))) {
			    throw new SuiteException();
			} else {
			    unableToCompressImageFile = 1;
			}
		    }
		    // use the uncompressed, unresized image here
		    source[i] = new AttachmentFile(originalImageFile.getAbsolutePath(),
						originalImageFile.getName(),
						originalImageFile.length());
		} finally {
		    // Runs after every image, whether it succeeded or not: it requests a collection and
		    // pauses briefly before the next file.
		    System.gc();
		    try { Thread.sleep(25); } catch (Exception ex) { }
		    if (verbose) {
			System.out.println("RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM");
			System.out.println("POST compression diagnostic: ");
			errorListener.onComplete();
			System.out.println("RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM-RAM");
		    }
		}
	    }
	}

	// Now that the candidates have been resized, start compressing any and all
	for (int i = 0; i < source.length; i++) {
	    StringBuffer sb = new StringBuffer(outputDirectory);
	    sb.append(File.separator);
	    // Spaces become dashes, e.g. my file.txt gives outputDirectory/my-file.txt.gz.
	    sb.append(source[i].getName().replace(' ', '-'));
	    sb.append(".gz");
	    // The third argument is the source length, taken before compressing.
	    result[i] = new AttachmentFile(sb.toString(), source[i].getName(), source[i].length());

	    if (verbose) System.out.println("Gzip'ing [" + source[i].getAbsolutePath() + "] to [" + result[i].getAbsolutePath() + "]");
	    copier.compressFile(source[i], result[i]);
	    if (verbose) System.out.println("Size BEFORE [" + source[i].length() + "] AFTER [" + result[i].length() + "]");

	    // The block size follows each source file's length.
	    processor.setBlockSize(SuiteUtils.bufferSizeFor(source[i].length()));
	    // The signature covers the source file (the resized image when one was made), not the gzip
	    // output.
	    byte[] signature = processor.processFile(source[i], key);
	    if (logSignatures) System.out.println("signature for encrypted attachment file [" + new String(Base64.encode(signature)) + "]");
	    result[i].setSignature(signature);
	    // The processor's max length is stored as the signature version, so a reader can tell
	    // which processor produced it.
	    result[i].setSignatureVersion(processor.getMaxLength());
	}
	return result;
    }

    /**
     * Checks each size in [candidates] against criteriaMax and criteriaMin
     * If it's within range, it gets added to [rval]
     * Finally, [rval] is returned
     */
    public AttachmentFile[] getAttachmentsInSizeRange(AttachmentFile[] candidates, int criteriaMax, int criteriaMin) {
	// CONS: it does a double loop around [candidates], and needs another array for storing the qualifying ones
	// PROS: defensive copy is created
	if (candidates == null || candidates.length == 0) return new AttachmentFile[0];
	AttachmentFile[] rval = null;
	int matchCount = 0;
	if (verbose) System.out.println("getAttachmentsToBeSerialized() called, w/ ["
		+ candidates.length + "] candidates for serialization");
	/* ---------
	 * first pass, count how many qualify by size
	 */
	for (int i = 0; i < candidates.length; i++) {
	    // The range excludes the minimum and includes the maximum: with min 0 and max 1000, sizes
	    // 1 to 1000 qualify and 0 does not.
	    if (isInSizeRange(candidates[i].length(), criteriaMax, criteriaMin)) {
		if (verbose) System.out.println("zippedAttachments [" +
			candidates[i].getAttachmentName() + "] is serializable as a FILE");
		matchCount++;
	    }
	}
	/* ---------
	 * now create the array and serialize the right stuff to it
	 */
	rval = new AttachmentFile[matchCount];
	// This pass must use the same test as the counting pass, or the array size would not match the
	// entries written.
	for (int i = 0, j = 0; i < candidates.length; i++) {
	    if (isInSizeRange(candidates[i].length(), criteriaMax, criteriaMin)) {
		rval[j++] = candidates[i];
	    }
	}
	return rval;
    }

    private boolean isInSizeRange(long candidateSize, int criteriaMax, int criteriaMin) {
	return (candidateSize <= criteriaMax && candidateSize > criteriaMin) ? true : false;
    }

    /**
     * Returns, in input order, the attachments strictly larger than criteriaMax. A size exactly
     * equal to criteriaMax falls instead inside the inclusive maximum of
     * getAttachmentsInSizeRange.
     */
    public AttachmentFile[] getAttachmentsTooBigToBeSent(AttachmentFile[] candidates, int criteriaMax) {
	if (candidates == null || candidates.length == 0) return new AttachmentFile[0];
	AttachmentFile[] rval = null;
	int matchCount = 0;
	if (verbose) System.out.println("getAttachmentsTooBigToBeSent() called, w/ ["
		+ candidates.length + "] candidates for REJECTION");
	/* ---------
	 * first pass, count how many qualify by size
	 */
	for (int i = 0; i < candidates.length; i++) {
	    if (candidates[i].length() > criteriaMax) matchCount++;
	}
	/* ---------
	 * now build the array and hoard the good stuff in it
	 */
	rval = new AttachmentFile[matchCount];
	for (int i = 0, j = 0; i < candidates.length; i++) {
	    if (candidates[i].length() > criteriaMax) {
		if (verbose) System.out.println("zippedAttachments [" + candidates[i].getAttachmentName() + "] is TOO BIG to serialize as a FILE");
		rval[j++] = candidates[i];
	    }
	}
	return rval;
    }

    /**
     * Adds up lengths across three arrays, treating a null array as empty, in a long so large
     * totals do not wrap.
     */
    public long getTotalSize(AttachmentFile[] a1, AttachmentFile[] a2, AttachmentFile[] a3) {
	if (a1 == null) a1 = new AttachmentFile[0];
	if (a2 == null) a2 = new AttachmentFile[0];
	if (a3 == null) a3 = new AttachmentFile[0];
	long rval = 0L;

	for (int i = 0; i < a1.length; i++) {
	    rval += a1[i].length();
	}
	for (int i = 0; i < a2.length; i++) {
	    rval += a2[i].length();
	}
	for (int i = 0; i < a3.length; i++) {
	    rval += a3[i].length();
	}
	return rval;
    }

    /**
     * A file that cannot be deleted now is scheduled for deletion at JVM exit; a null array is
     * ignored.
     */
    public void deleteAttachments(AttachmentFile[] attachments) {
	if (attachments == null) return;
	for (int i = 0; i < attachments.length; i++) {
	    if (!attachments[i].delete()) {
		attachments[i].deleteOnExit();
	    }
	}
    }

    /**
     * When there are candidates, saves the current status id as text under
     * status.id.prior.to.queueing, creating the properties if absent and overwriting any earlier
     * value. It then sets status 2 only if didItMakeIntoAFile. An empty array changes nothing.
     */
    public static void recordSerializedAttachmentStatus(VaultletMailData src, AttachmentFile[] candidates, boolean didItMakeIntoAFile) {
	if (verbose) System.out.println("doConditionalStatusCachingForMsgsWithSerializedAttachments() called...");
	if (candidates.length > 0) {
	    if (verbose) System.out.print("zippedAttachmentsToBeSerialized present [" +
		    candidates.length + "], previous status [" + src.getStatusId() + "]");
	    Properties xp = src.getExtendedProperties();
	    if (xp == null) xp = new Properties();
	    xp.setProperty("status.id.prior.to.queueing", Integer.toString(src.getStatusId()));
	    src.setExtendedProperties(xp);
	    if (didItMakeIntoAFile) src.setStatusId(2);
	    if (verbose) {
		System.out.println("    attachmentsWillBeSerializedToServer [" + didItMakeIntoAFile + "]");
		System.out.println("zippedAttachmentsToBeSerialized present [" + candidates.length + "], new status [" + src.getStatusId() + "]");
	    }
	} else {
	    if (verbose) System.out.println("No externally serialized attachments found for this message");
	}
    }
}
