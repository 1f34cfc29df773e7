package com.evmefen.css;

/**
 * a stylesheet and the processing instruction that names it
 */
public class Style {
	protected CssStylesheet css;
	protected StylePI spi;

	public Style() {
	}

	public Style(StylePI spi) {
		this.spi = spi;
	}

	public CssStylesheet getCss() {
		return css;
	}

	public void setCss(CssStylesheet css) {
		this.css = css;
	}

	public StylePI getSpi() {
		return spi;
	}
}
