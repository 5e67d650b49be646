package com.elveria.platform.bulkload;

import com.elveria.cal.storage.ObjectStorageClients;

import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.org.apache.iceberg.cz.ElveRiaFileIO;
import cz.shade.org.apache.iceberg.io.FileIO;

import java.util.HashMap;
import java.util.Map;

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

    /**
     * Local files for a "file" staging path; otherwise the object store of the path's scheme, with
     * the path's credentials, over https unless the client itself talks plain http.
     */
    public FileIO createFileIO(boolean preferInternalEndpoint, boolean useHttp, Map<String, String> encryptionOptions) {
        String scheme = stagingPath.getScheme();
        if (scheme.isEmpty() || "file".equals(scheme)) {
            return new ElveRiaFileIO();
        }
        String endpoint = preferInternalEndpoint && !stagingPath.getInternalEndpoint().isEmpty()
                ? stagingPath.getInternalEndpoint() : stagingPath.getEndpoint();
        Map<String, String> properties = new HashMap<>(encryptionOptions);
        properties.put("cz.fs.object.store.use.https", String.valueOf(!useHttp));
        return new ElveRiaFileIO(ObjectStorageClients.create(scheme, stagingPath.getStsAkId(),
                        stagingPath.getStsAkSecret(), stagingPath.getStsToken(), endpoint, properties)
                .orElseThrow(() -> new IllegalArgumentException("no object storage client for scheme " + scheme)));
    }
}
