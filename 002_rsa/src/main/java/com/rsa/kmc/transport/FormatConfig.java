/*
 * Mutable holder for the three format settings TweakCipher reads on every doFinal: how the tweak
 * is produced, the input format whose charset sets block size and character handling, and the
 * output settings giving how many leading and trailing characters are kept out of encryption.
 * Fields start null, and toString prints all three in braces.
 */
package com.rsa.kmc.transport;

/**
 * Format rules used by the tweak cipher.
 */
public class FormatConfig {
    private KeyStorageMode tweakGenerationMethod;

    public KeyStorageMode getTweakGenerationMethod() {
        return this.tweakGenerationMethod;
    }

    public void setTweakGenerationMethod(final KeyStorageMode tweakGenerationType) {
        this.tweakGenerationMethod = tweakGenerationType;
    }

    private PasswordFormat inputFormat;

    public PasswordFormat getInputFormat() {
        return this.inputFormat;
    }

    public void setInputFormat(final PasswordFormat inputCharsType) {
        inputFormat = inputCharsType;
    }

    private RetentionSettings outputFormat;

    public RetentionSettings getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(final RetentionSettings retentionSettings) {
        outputFormat = retentionSettings;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("{"); //$NON-NLS-1$

        builder.append("tweakGenerationMethod=" + tweakGenerationMethod); //$NON-NLS-1$
        builder.append(", inputFormat=" + inputFormat); //$NON-NLS-1$
        builder.append(", outputFormat=" + outputFormat); //$NON-NLS-1$

        builder.append("}"); //$NON-NLS-1$

        return builder.toString();
    }
}
