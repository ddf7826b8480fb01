package app.download;

/**
 * Um resultado de análise hexadecimal
 */
public class HexParseResult {

	public long value;
	public boolean partial;
	public int endIndex;

	public HexParseResult(boolean partial, long value, int endIndex) {
		this.partial = partial;
		this.value = value;
		this.endIndex = endIndex;
	}

	/**
	 * Analisa o número hexadecimal sem sinal a partir do index fornecido para a string, até que um dígito inválido seja encontrado
	 * ou o índice final seja alcançado.
	 *
	 * @param data the string to parse
	 * @param offset the index to start parsing at
	 * @param maxLen the index to stop parsing at (exclusive)
	 * @return the parsed result, or null if no digit was read or the value exceeds 32 bits
	 */
	public static HexParseResult parse(String data, int offset, int maxLen) {
		if (offset >= maxLen) return null;

		int c;
		long value = 0;
		int srcIndex = offset;

		while (srcIndex < maxLen) {
			c =  data.charAt(srcIndex);
			if (c >= '0' && c <= '9') {
				value = value * 16 + c - '0';
			} else if (c >= 'A' && c <= 'F') {
				value = value * 16 + c - 'A' + 10;
			} else if (c >= 'a' && c <= 'f') {
				value = value * 16 + c - 'a' + 10;
			} else {
				break;
			}

			// Checked after every digit, so the value never exceeds 32 bits plus one digit.
			// Leading zeros still pass.
			if (value > 0xffffffffL) { // error if larger than 8 hex chars
				return null;
			}
			srcIndex ++;
		}

		if (srcIndex == offset) return null;

		// Example: "1aZ" from offset 0 gives value 26 and endIndex 2, the first index not
		// consumed. partial is always false here.
		return new HexParseResult(false, value, srcIndex);
	}

	public int getEndIndex() {
		return endIndex;
	}

	public int getValue() {
		// Values above 0x7fffffff come out negative: "ffffffff" gives -1.
		return (int) value;
	}
}
