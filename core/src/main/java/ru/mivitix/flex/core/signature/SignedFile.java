/*
 * Mutable holder that pairs a file's content, carried as a String, with its FileSignature
 * metadata. Either field may be null, since three of the four constructors leave one or both
 * unset, and the setters replace values in place.
 */
package ru.mivitix.flex.core.signature;

public class SignedFile {

	private String fileData;
	private FileSignature fileSignatureMetadata;

	public SignedFile() {
	}

	public SignedFile(String fileData) {
		this.fileData = fileData;
	}

	public SignedFile(FileSignature fileSignatureMetadata) {
		this.fileSignatureMetadata = fileSignatureMetadata;
	}

	public SignedFile(String fileData, FileSignature fileSignatureMetadata) {
		this.fileData = fileData;
		this.fileSignatureMetadata = fileSignatureMetadata;
	}

	public String getFileData() {
		return fileData;
	}

	public void setFileData(String fileData) {
		this.fileData = fileData;
	}

	public FileSignature getFileSignatureMetadata() {
		return fileSignatureMetadata;
	}

	public void setFileSignatureMetadata(FileSignature fileSignatureMetadata) {
		this.fileSignatureMetadata = fileSignatureMetadata;
	}
}
