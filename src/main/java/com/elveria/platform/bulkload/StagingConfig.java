package com.elveria.platform.bulkload;

import cz.calvadex.ingestion.v2.IngestionV2;

/**
 * Where the writers of a bulk-load stream stage their files, with the temporary credentials the
 * controller handed out for it.
 */
public class StagingConfig {
    private final IngestionV2.StagingPath stagingPath;

    public StagingConfig(IngestionV2.StagingPath stagingPath) {
        this.stagingPath = stagingPath;
    }

    public String getPath() {
        return stagingPath.getPath();
    }
}
