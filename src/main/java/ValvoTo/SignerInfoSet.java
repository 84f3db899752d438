/*
 * Holds SignerInfo items. Encoding writes each one into a scratch buffer, calls writeTag on that
 * buffer, then copies its bytes to the output.
 */
package ValvoTo;

/**
 * ASN.1 type for SignerInfos.
 */
class SignerInfoSet extends ContainerElementBase {

	public SignerInfoSet() {
		// 0x31 is the DER tag for a constructed SET.
		tag = 0x31;
	}

	@Override
	protected Element newElement() {
		return new SignerInfo();
	}

	@Override
	public void encode(AsnReader os) throws SftpException {
		AsnReader buffer = new AsnReader();

		for (int i = 0; i < elements.size(); i++) {
			// A non-SignerInfo element throws error 222 before anything reaches the output.
			if (elements.get(i) instanceof SignerInfo) {
				SignerInfo element = (SignerInfo) elements
						.get(i);
				element.encode(buffer);
			} else
				throw new SftpException(222,
						"Type validation error in SignerInfos.");
		}
		buffer.writeTag(tag);
		os.writeBytes(buffer.toByteArray());
	}
}
