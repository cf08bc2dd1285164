package com.rsa.kmc.transport;

import com.rsa.kmc.UnsupportedCharacterException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Marks the bytes kept unchanged, both ends plus any dashes and spaces between them, so they can
 * be lifted out before the codec step and put back after it.
 */
public class PreservedCharsFormatter {

	private static final byte DASH = '-';
	private static final byte SPACE = ' ';

	private boolean isDash(byte b) {
		return b == DASH;
	}

	private boolean isSpace(byte b) {
		return b == SPACE;
	}

	/**
	 * Marks the characters of the input plain text that are kept
	 * as they are: the characters retained at both ends and the
	 * specific characters (a. DASH, b. SPACE) in between.
	 * 
	 * @param plainText the input byte array
	 * @param preservedStart number of characters to retain at the beginning of plaintext
	 * @param preservedEnd number of characters to retain at the end of plaintext
	 * 
	 * @return the list of marked characters and their 
	 * 			positions across the whole string. List of ByteIntPair objects
	 * 
	 * @throws ProcessingException if the input is null, a count is negative
	 * 			or the input is too short for the counts
	 */
	public List markRetainedChars (byte[] plainText, int preservedStart, int preservedEnd) throws ProcessingException {
		if (plainText == null) {
			throw new ProcessingException("Input is null");
		} 
		if (preservedStart <0 || preservedEnd < 0) {
			throw new ProcessingException("Number of characters to retain should be a positive number");
		}
		// Zero counts are accepted, but at least one byte must remain between the two retained
		// ends.
		if(preservedStart+preservedEnd >= plainText.length) {
			throw new ProcessingException("Length of the input insufficient to retain characters as per the format");
		} 

		// Marks are added in ascending index order, and removeMarks and insertMarks walk the list
		// once relying on that order. Example: "12-34 56" with start 1 and end 2 gives marks at 0,
		// 2, 5, 6 and 7, leaving "234".
		List markedCharList = new ArrayList();

		//Retain the characters at the beginning of input 
		for (int i=0;i<preservedStart;i++) {
			byte specialChar = plainText[i];
			//add to markers
			addMark(specialChar, i, markedCharList);
		}
		
		// Iterate over the characters in between
		// and mark the special characters anywhere
		for (int i=preservedStart;i<plainText.length-preservedEnd;i++) {
			// End bytes are kept whatever they are, but in the middle only dash and space are
			// kept.
			if ( isDash(plainText[i])) {
				addMark(DASH, i, markedCharList);
			} else if (isSpace(plainText[i])) {
				addMark(SPACE, i, markedCharList);
			} else {
				//do nothing
			}
		}
		
		//Retain the characters at the end of input 
		for (int i=plainText.length-preservedEnd;i<plainText.length;i++) {
			byte specialChar = plainText[i];
			//add to markers
			addMark(specialChar, i, markedCharList);
		}

		return markedCharList;
	}

	/**
	 * Add a marked character to the list of marked characters
	 * @param specialChar
	 * @param index
	 * @param markedCharList
	 */
	private void addMark (byte specialChar, int index, List markedCharList) {
		ByteIntPair bp = new ByteIntPair();
		bp.setKind(specialChar);
		bp.setCount(index);
		markedCharList.add(bp);
	}

	/**
	 * Remove the marked specific characters from the given
	 * tokenized input
	 * 
	 * @param plainText
	 * @param markedCharList
	 * @return the array containing tokenized characters only
	 * 
	 * @ensure result.length = plainText.length - markedCharList.size
	 */
	private byte[] removeMarks(byte[] plainText, List markedCharList) {
		if (markedCharList.size()==0) {
			// With no marks the input array itself is returned, not a copy.
			return plainText;
		}
		// Mark indices must be distinct and inside the input for this length to match the bytes
		// copied.
		byte[] tokenized = new byte[plainText.length - markedCharList.size()];

		Iterator iter = markedCharList.iterator();
		ByteIntPair mark = (ByteIntPair)iter.next();

		int k = 0;
		for (int i=0;i<plainText.length;i++) {
			// Once the last mark is consumed its index is already behind, so all remaining bytes
			// are copied.
			if ( mark.getCount() != i ) {
				tokenized[k++] = plainText[i];
			} else if ( iter.hasNext() ){
				mark = (ByteIntPair) iter.next();
			}
		}

		return tokenized;
	}

	/**
	 * 
	 * Insert collected specific special characters into the
	 * given tokenized ( de tokenized, practically ) input.
	 * 
	 * @param plainCharInput
	 * @param preservedCharList
	 * @return the array with plain text
	 * 
	 * @ensures result.length = plainCharInput.length + preservedCharList.size
	 */
	private byte[] insertMarks(byte[] plainCharInput, List preservedCharList) {
		if (preservedCharList.size()==0) {
			// With no marks the input array itself is returned, not a copy.
			return plainCharInput;
		}

		byte[] plainBytes = new byte[plainCharInput.length + preservedCharList.size()];

		Iterator iter = preservedCharList.iterator();
		ByteIntPair bp = (ByteIntPair)iter.next();

		int k=0;
		for (int i=0;i<plainBytes.length;i++) {
			// Mark indices are positions in the rebuilt array, so each retained byte returns to
			// its original place. Example: "234" with the marks above becomes "12-34 56" again.
			if (bp.getCount() == i) {
				plainBytes[i] = bp.getKind();
				if (iter.hasNext()) 
					bp = (ByteIntPair) iter.next();
			} else {
				plainBytes[i] = plainCharInput[k++];
			}
		}
		return plainBytes;
	}


	/**
	 * Remove the collected 'specific characters' from the input.
	 * Decode the tokenized portion from charset index to code word.
	 * 
	 *   @param input the input text
	 *   @param charset the charset to be used
	 *   @param preservedCharList the marked characters
	 *   @return the tokenized portion of the plain text - encoded tokenized characters according to charset.
	 *   @throws UnsupportedCharacterException
	 */
	public byte[] removeMarked(byte[] input, int charset, List preservedCharList) throws UnsupportedCharacterException {
		assert(input != null);
		assert(preservedCharList != null);
		//remove the chars on the list
		byte[] tokenized = removeMarks(input, preservedCharList);
		//extract tokenized chars as code words and encode them as bytes
		AlphabetCodec.decodeChars(tokenized, charset);
		// The array passed to AlphabetCodec.decodeChars is the one returned, and nothing else from
		// that call is used. With no marks this is the caller's input array.
		return tokenized;
	}


	/**
	 * Insert collected 'specific characters' into the 
	 * given input.
	 *  
	 * @param input the encrypted tokenized portion of the plain text
	 * @param charset the charset to be used
	 * @param preservedCharList the data structure having markers for the positions and their 
	 * 			respective special characters.
	 * 
	 * @return the input with the marked characters inserted
	 * @throws UnsupportedCharacterException
	 */
	public byte[] insertMarked(byte[] input, int charset, List preservedCharList) throws UnsupportedCharacterException {
		assert(input != null);
		assert(preservedCharList != null);
		//extract retained chars as code words and encode them as bytes
		AlphabetCodec.encodeChars(input, charset);
		//then add the retained chars back to the list
		byte[] plaintext = insertMarks(input, preservedCharList);
		// Only the unmarked bytes pass through AlphabetCodec.encodeChars, and the retained bytes
		// are inserted afterwards unchanged.
		return plaintext;
	}
}
