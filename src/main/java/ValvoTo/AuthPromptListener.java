package ValvoTo;

/** Receives the SSH client's authentication prompts, host key checks and log lines. */
interface AuthPromptListener {
    void fireAuthInfo(String[] message);

    void fireAuthMessage(int kind, String message, String language);

    void fireHostKeyVerify(byte[] hostKeyBlob, String fingerprint, String algorithm, String fingerprintSha1,
            String fingerprintMd5, String certFingerprint, boolean[] accept);

    void fireLog(String message);

    void firePasswordPrompt(String name, String instructions, String prompt, String[] response, boolean echo);
}
