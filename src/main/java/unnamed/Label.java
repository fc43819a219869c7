package unnamed;

/** One piece of text: a text of the text table or one built by the code. */
public final class Label {
	String text;

	public Label(String text, int kind) {
		this.text = text;
	}

	public Label append(String s) {
		return new Label(text + s, 1);
	}

	public Label append(Label s) {
		return append(s.text);
	}

	/** A copy with arg put in place of the placeholder "%s". */
	public Label format(String arg) {
		// The text must hold "%s"; only the first one is replaced.
		int i = text.indexOf("%s");
		return new Label(text.substring(0, i) + arg + text.substring(i + 2), 1);
	}

	public String toString() {
		return text;
	}
}
