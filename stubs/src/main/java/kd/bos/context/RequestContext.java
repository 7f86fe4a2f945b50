// Stand-in for the host platform's kd.bos.context.RequestContext: who, where and in which language the current thread works.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    /** The tenant as the project reads it (getTenantInfo().getName()). */
    public static class TenantInfo {
        private String id;
        private String name;

        public TenantInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent == null ? null : parent.copy();
        }
    };

    /**
     * In this stub the user, tenant, account, language and organisation start from these fixed
     * values, and the session id is a fresh random UUID; on the host platform the context is
     * filled from the signed-in session instead.
     */
    private long currUserId = 1L;
    private String userName;
    private String tenantId = "tenant01";
    private String tenantCode = "tenant01";
    private TenantInfo tenantInfo;
    private String accountId = "account01";
    private Lang lang = Lang.zh_CN;
    // the organisation seeded in the host metadata (bos_org)
    private long orgId = 100000L;
    private String globalSessionId = UUID.randomUUID().toString();

    /** The current thread's context, created on first use with the default user, tenant and account. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.userName = userName;
        c.tenantId = tenantId;
        c.tenantCode = tenantCode;
        c.tenantInfo = tenantInfo;
        c.accountId = accountId;
        c.lang = lang;
        c.orgId = orgId;
        c.globalSessionId = globalSessionId;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public void setTenantInfo(TenantInfo tenantInfo) {
        this.tenantInfo = tenantInfo;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }
}
