package kr.co.sysavan.moreapps;

/** What the host does after the more-apps page closes. */
public class MoreAppsNextActionData {

    private final boolean openMembershipPageAction;

    MoreAppsNextActionData(boolean openMembershipPageAction) {
        this.openMembershipPageAction = openMembershipPageAction;
    }

    /** True when the page asked for the membership page. */
    public boolean isOpenMembershipPageAction() {
        return openMembershipPageAction;
    }
}
