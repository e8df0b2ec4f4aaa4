// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): area statistics of a tile from stored tiles.
package com.gartalix.gis.vector_cut.screenloction.cell;

import com.gartalix.gis.vector_cut.screenloction.cell.abstractclass.AbstractLayerTileCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.gis.vector_cut.screenloction.dataholder.bucket.BucketHolder;
import com.gartalix.gis.vector_cut.screenloction.dataholder.metrics.ObjectArrayMetricsHolder;
import com.gartalix.resources.MongodbDao;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;

import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.types.Binary;

/**
 * A tile of the source level gets its statistics from the feature tile stored under its key (length-prefixed
 * pieces as FeatureWriterBuffer joins them, each a FeatureTileCutCell line {group values..., area share (with an
 * area field), id, clipped WKT}); a tile above
 * it merges the statistics stored for its descendants at the source level. Returns {tileKey, BucketHolder}.
 */
public class AreaUnionCutterCell extends AbstractLayerTileCell implements ITileCutterCell<GridExtent, Object[]> {
    private static final Schema<BucketHolder> SCHEMA = RuntimeSchema.getSchema(BucketHolder.class);

    protected MongodbDao dao;
    protected int level;
    protected boolean hasAreaField;

    public AreaUnionCutterCell(ILayer layer, MongodbDao dao, int level, boolean hasAreaField) {
        this.layer = layer;
        this.dao = dao;
        this.level = level;
        this.hasAreaField = hasAreaField;
        this.mainLevel = level;
    }

    @Override
    public void init() {
        this.isInit = true;
    }

    @Override
    public Object[] cut(GridExtent extent, TileCutOptions options) {
        BucketHolder holder = new BucketHolder();
        if (extent.getLevel() >= level) {
            ObjectArrayMetricsHolder metrics = new ObjectArrayMetricsHolder();
            StringBuilder text = new StringBuilder();
            ByteBuffer buffer = ByteBuffer.wrap(read(new Document(MongoTileSaver.fkey, extent.getKey())));
            while (buffer.remaining() >= 4) {
                byte[] piece = new byte[buffer.getInt()];
                buffer.get(piece);
                text.append(new String(piece, StandardCharsets.UTF_8));
            }
            for (String line : text.toString().split("\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] parts = line.split("\t", -1);
                int n = parts.length;
                Object[] groups = Arrays.copyOf(parts, n - (hasAreaField ? 3 : 2), Object[].class);
                double area = hasAreaField ? (parts[n - 3].isEmpty() ? 0 : Double.parseDouble(parts[n - 3]))
                    : toGeometry(parts[n - 1]).getArea();
                metrics.add(groups, area);
            }
            BucketHolder.mergeBuckets(holder, metrics);
        } else {
            int span = 1 << (level - extent.getLevel());
            List<String> keys = new ArrayList<>();
            for (int dy = 0; dy < span; dy++) {
                for (int dx = 0; dx < span; dx++) {
                    keys.add(level + "_" + (extent.getX() * span + dx) + "_" + (extent.getY() * span + dy));
                }
            }
            for (Document doc : dao.findCollection(new Document(MongoTileSaver.fkey, new Document("$in", keys)), null)) {
                byte[] bytes = bytes(doc.get(MongoTileSaver.fstatis));
                if (bytes != null) {
                    BucketHolder child = SCHEMA.newMessage();
                    ProtostuffIOUtil.mergeFrom(bytes, child, SCHEMA);
                    BucketHolder.mergeBuckets(holder, child);
                }
            }
        }
        return new Object[]{extent.getKey(), holder};
    }

    /** The feature contents of the matching documents, joined (each is a run of 4-byte-length-prefixed pieces). */
    private byte[] read(Document filter) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Document doc : dao.findCollection(filter, null)) {
            byte[] bytes = bytes(doc.get(MongoTileSaver.fvectorName));
            if (bytes != null) {
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    private static byte[] bytes(Object value) {
        return value instanceof Binary ? ((Binary) value).getData() : (byte[]) value;
    }
}
