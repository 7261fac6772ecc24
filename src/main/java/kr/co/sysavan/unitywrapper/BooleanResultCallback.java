package kr.co.sysavan.unitywrapper;

/*
    boolean 을 리턴하는 SMPID 함수 래핑용 클래스
    유니티에 result 에 대한 callback 을 제공하는 기능용 클래스
*/
public class BooleanResultCallback {
    public final boolean result;

    private BooleanResultCallback(boolean result) {
        this.result = result;
    }

    static BooleanResultCallback result(boolean result) {
        return new BooleanResultCallback(result);
    }
}
