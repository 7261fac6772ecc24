package kr.co.sysavan.sspatcher;

public final class R {
	private R() { }
}
