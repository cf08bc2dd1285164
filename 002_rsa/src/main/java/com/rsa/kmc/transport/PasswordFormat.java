package com.rsa.kmc.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents password format.
 */

public class PasswordFormat {

    private String name;
    private int minLength = 0;
    private int maxLength = 0;
    private boolean allowSpecial = false;
    private int charset;
    
    private List characterSets = new ArrayList();
    
    /**
     * Returns list of character sets that will be used with this format. 
     * @return the character sets used
     */
    public List getCharacterSets() {
		return characterSets;
	}

    /**
     * Returns the name of the format
     * @return the format name
     */ 
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of this password format
	 * @param name the name of the format
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the charset to be used, derived from the character sets.
	 * @return the charset value
	 */
	public int getCharset() {
		// Only three exact sets are accepted: ALPHABETS with NUMBERS gives 5, NUMBERS alone gives
		// 1, and ALPHABETS alone gives 4. An empty list, duplicates or any other mix throws
		// CacheFailureException.
		if ( characterSets.size() == 2 
				&& characterSets.contains(CharacterClass.ALPHABETS)
				&& characterSets.contains(CharacterClass.NUMBERS)
		)	
		{
			charset = 5;
		} else if ( characterSets.size() == 1 && characterSets.contains( CharacterClass.NUMBERS)){
			charset = 1;
		} else if ( characterSets.size() == 1 && characterSets.contains( CharacterClass.ALPHABETS)){
			charset = 4;
		} else {
			throw new CacheFailureException("Invalid Input Format");
		}
		return charset;
	}

	/**
	 * @param characterSets the characterSets to set
	 */
	public void setCharacterSets(List characterSets) {
		this.characterSets = characterSets;
	}

	/**
	 * @param characterClass the character class to add
	 */
	public void addCharacterSet(CharacterClass characterClass) {
		// SPECIAL_CHARS never enters the list, so it only sets allowSpecial and never affects the
		// charset.
		if (characterClass.equals(CharacterClass.SPECIAL_CHARS)) {
			setAllowSpecial(true);
		} else {
			characterSets.add(characterClass);
		}
	}
	
	/**
	 * @return the minLength
	 */
	public int getMinLength() {
		return minLength;
	}

	/**
	 * @param minLength the minLength to set
	 */
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	/**
	 * @return the maxLength
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * @param maxLength the maxLength to set
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * @return the allowSpecial
	 */
	public boolean isAllowSpecial() {
		return allowSpecial;
	}

	/**
	 * @param allowSpecial the allowSpecial to set
	 */
	public void setAllowSpecial(boolean allowSpecial) {
		this.allowSpecial = allowSpecial;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("minLength="+minLength);
		sb.append(", maxLength="+maxLength);
		sb.append(", chars="+characterSets);
		// getCharset throws for an invalid set, so toString throws too.
		sb.append(", charset="+getCharset());
		sb.append("}");
		return sb.toString();
	}
}
