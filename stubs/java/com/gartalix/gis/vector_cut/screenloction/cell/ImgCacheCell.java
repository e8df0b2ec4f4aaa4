// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): renders and saves the cached image of a tile.
package com.gartalix.gis.vector_cut.screenloction.cell;

import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.resources.MongodbDao;
import com.gartalix.service.manager.node.NodeManager;
import com.gartalix.service.mapserver.MapServerAccess;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.ImageCacheTileSaver;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * Asks the map server for the tile's image and saves it into "serviceId_styleId_img_cache" of the map server's
 * cache store, as {_id "x_y_level_tileSize_ratio_type", flevel, fx, fy, image} (replacing a stored one).
 * Returns {extent, PNG bytes}.
 */
public class ImgCacheCell implements ITileCutterCell<GridExtent, List<Object[]>> {
    private final String serviceId;
    private final String styleId;
    private final int tileSize;
    private final int ratio;
    private final MapServerAccess mapServerAccess;
    private final MapServerAccess.ImgCacheType imgCacheType;
    private int down = 0;
    private volatile boolean cancel = false;
    private MongodbDao dao;

    public ImgCacheCell(String serviceId, String styleId, int tileSize, int ratio, MapServerAccess mapServerAccess,
                        NodeManager nodeManager, MapServerAccess.ImgCacheType imgCacheType) {
        this.serviceId = serviceId;
        this.styleId = styleId;
        this.tileSize = tileSize;
        this.ratio = ratio;
        this.mapServerAccess = mapServerAccess;
        this.imgCacheType = imgCacheType;
    }

    public int getTileSize() {
        return tileSize;
    }

    public int getRatio() {
        return ratio;
    }

    public MapServerAccess.ImgCacheType getImgCacheType() {
        return imgCacheType;
    }

    @Override
    public synchronized void init() {
        if (dao == null) {
            dao = mapServerAccess.getCacheDataSource().factory().getDao(serviceId + "_" + styleId + "_img_cache");
        }
    }

    @Override
    public List<Object[]> cut(GridExtent extent, TileCutOptions options) throws Exception {
        init();
        List<Object[]> result = new ArrayList<>();
        if (cancel) {
            return result;
        }
        byte[] image = mapServerAccess.getImage(serviceId, styleId, extent, tileSize, ratio, imgCacheType);
        String id = extent.getX() + "_" + extent.getY() + "_" + extent.getLevel() + "_" + tileSize + "_" + ratio
            + "_" + imgCacheType;
        Document doc = new Document("_id", id).append(ImageCacheTileSaver.lName, extent.getLevel())
            .append(ImageCacheTileSaver.rName, extent.getX()).append(ImageCacheTileSaver.cName, extent.getY())
            .append("image", image);
        dao.getCollection().replaceOne(new Document("_id", id), doc, new ReplaceOptions().upsert(true));
        result.add(new Object[]{extent, image});
        return result;
    }

    @Override
    public void setDown(int down) {
        this.down = down;
    }

    @Override
    public Integer getDown() {
        return down;
    }

    @Override
    public void setMainLevel(Integer mainLevel) {
    }

    @Override
    public void cancel() {
        this.cancel = true;
    }
}
