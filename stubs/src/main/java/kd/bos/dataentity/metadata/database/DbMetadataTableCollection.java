/* Stand-in for the host platform's DbMetadataTableCollection. */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

public class DbMetadataTableCollection extends ArrayList<DbMetadataTable> {
    private static final long serialVersionUID = 1L;
}
