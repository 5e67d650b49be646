package com.elveria.platform.client.api;

import com.elveria.platform.client.Table;
import com.elveria.platform.common.Schema;
import com.elveria.platform.operator.OperationsEncoder;
import com.elveria.platform.operator.WriteOperation;

import cz.calvadex.ingestion.Ingestion;
import cz.shade.scala.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A V1 request whose rows failed one by one. The buffer that held the rows is reset by the time a
 * retry runs, so the failed rows are rebuilt from the request's row operations, at the indexes the
 * response marks as failed.
 */
public class FailureMessage implements Message {
    private final Table table;
    private final Ingestion.DataMutateRequest request;
    private final Ingestion.DataMutateResponse response;

    public FailureMessage(String sessionId, Table table, Ingestion.DataMutateRequest request,
                          Ingestion.DataMutateResponse response) {
        this.table = table;
        this.request = request;
        this.response = response;
    }

    @Override
    public long getBatchId() {
        return request.getBatchId();
    }

    @Override
    public List<Row> getErrorRows() {
        List<Tuple2<WriteOperation.ChangeType, Map<String, Object>>> decoded = OperationsEncoder.decodeOperations(
                request.getRowOperations(), new Schema(request.getSchemaPb(), request.getSortNamesList()));
        List<Row> rows = new ArrayList<>();
        for (Ingestion.MutateRowStatus status : response.getRowStatusListList()) {
            if (status.getCode() != Ingestion.Code.SUCCESS) {
                Tuple2<WriteOperation.ChangeType, Map<String, Object>> operation = decoded.get(status.getRowIndex());
                KuduRow row = new KuduRow(table, operation._1);
                operation._2.forEach(row::setValue);
                rows.add(row);
            }
        }
        return rows;
    }
}
