/*
 * Holds the three settings passed when committing a bulk load, built through the nested Builder.
 * build rejects a null or empty vc with IllegalArgumentException, while workspace and accessToken
 * may stay null. Instances expose no setters after construction.
 */
package com.elveria.platform.client.api;

public class BulkLoadCommitOptions {
    private String vc;
    private String workspace;
    private String accessToken;

    /**
     * Package-private, so callers outside the package must go through the Builder and its vc
     * check.
     */
    BulkLoadCommitOptions(String vc, String workspace, String accessToken) {
        this.vc = vc;
        this.workspace = workspace;
        this.accessToken = accessToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getVc() {
        return vc;
    }

    public String getWorkspace() {
        return workspace;
    }

    public String getAccessToken() {
        return accessToken;
    }

    static public class Builder {
        private String vc;
        private String workspace;
        private String accessToken;

        public Builder withVc(String vc) {
            this.vc = vc;
            return this;
        }

        public Builder withWorkspace(String workspace) {
            this.workspace = workspace;
            return this;
        }

        public Builder withAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        private void validate() {
            if (vc == null || vc.isEmpty()) {
                throw new IllegalArgumentException("vc is required");
            }
        }

        public BulkLoadCommitOptions build() {
            validate();
            return new BulkLoadCommitOptions(vc, workspace, accessToken);
        }

    }
}
