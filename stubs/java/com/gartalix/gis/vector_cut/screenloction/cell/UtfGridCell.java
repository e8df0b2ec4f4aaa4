// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): builds and saves the UTFGrid of a tile.
package com.gartalix.gis.vector_cut.screenloction.cell;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.utfgrid.IUtfgridInfo;
import com.gartalix.service.mapserver.MapServerAccess;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The bottom cell asks the map server for the tile's UTFGrid; an upper cell merges the stored grids of the 4
 * children (each child fills a quarter, sampling every other cell). The grid (UTF-8 JSON) is saved into the
 * UTFGrid store of the setting: as the only version when no timestamp is set, else as a new version beginning
 * at the timestamp (the old versions ended then, or removed with removeOldTile). A tile without features saves
 * nothing (its old version is still ended or removed). Returns {extent, bytes} when saved, else nothing.
 */
public class UtfGridCell implements ITileCutterCell<GridExtent, List<Object[]>> {
    private static final TileDataDocumentEncoder ENCODER = new TileDataDocumentEncoder();

    private final String serviceId;
    private final IUtfgridInfo utfgridInfo;
    private final MapServerAccess mapServerAccess;
    private final boolean bottom;
    private long timestamp = 0;
    private boolean removeOldTile = false;
    private int down = 0;
    private volatile boolean cancel = false;
    private MongoTileSaver saver;

    public UtfGridCell(String serviceId, IUtfgridInfo utfgridInfo, MapServerAccess mapServerAccess, boolean bottom) {
        this.serviceId = serviceId;
        this.utfgridInfo = utfgridInfo;
        this.mapServerAccess = mapServerAccess;
        this.bottom = bottom;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRemoveOldTile(boolean removeOldTile) {
        this.removeOldTile = removeOldTile;
    }

    @Override
    public synchronized void init() {
        if (saver != null) {
            return;
        }
        IStorageInfo storage = utfgridInfo.getStorageInfo();
        MongoTileSaver tileSaver = new MongoTileSaver(storage.getDataSource().getBean().getUri(),
            storage.getStorageName());
        tileSaver.init();
        saver = tileSaver;
    }

    @Override
    public List<Object[]> cut(GridExtent extent, TileCutOptions options) {
        init();
        List<Object[]> result = new ArrayList<>();
        if (cancel) {
            return result;
        }
        String json = bottom ? mapServerAccess.getUtfGrid(serviceId, extent) : merge(extent);
        List<GridExtent> tiles = Collections.singletonList(extent);
        if (timestamp == 0 || removeOldTile) {
            saver.remove(tiles);
        }
        if (JSON.parseObject(json).getJSONArray("keys").size() <= 1) {
            if (timestamp != 0 && !removeOldTile) {
                saver.setEndTime(tiles, timestamp);
            }
            return result;
        }
        Object[] row = {extent, json.getBytes(StandardCharsets.UTF_8)};
        if (timestamp == 0) {
            saver.saveItem(row, ENCODER);
        } else {
            saver.updateEndTimeAndSave(Collections.singletonList(row), timestamp, ENCODER);
        }
        result.add(row);
        return result;
    }

    private String merge(GridExtent extent) {
        int level = extent.getLevel() + 1;
        Set<String> childKeys = new HashSet<>();
        for (int d = 0; d < 4; d++) {
            childKeys.add(level + "_" + (extent.getX() * 2 + d % 2) + "_" + (extent.getY() * 2 + d / 2));
        }
        Map<String, byte[]> children = saver.getTiles(childKeys, timestamp == 0 ? null : timestamp);
        int size = MapServerAccess.UTF_GRID_SIZE;
        int half = size / 2;
        int[][] cells = new int[size][size];
        List<String> keys = new ArrayList<>();
        keys.add("");
        Map<String, Object> data = new LinkedHashMap<>();
        for (int d = 0; d < 4; d++) {
            byte[] bytes = children.get(level + "_" + (extent.getX() * 2 + d % 2) + "_" + (extent.getY() * 2 + d / 2));
            if (bytes == null) {
                continue;
            }
            JSONObject child = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
            JSONArray grid = child.getJSONArray("grid");
            JSONArray childKeyList = child.getJSONArray("keys");
            JSONObject childData = child.getJSONObject("data");
            for (int r = 0; r < half; r++) {
                String line = grid.getString(2 * r);
                for (int c = 0; c < half; c++) {
                    int index = MapServerAccess.decodeId(line.charAt(2 * c));
                    if (index == 0) {
                        continue;
                    }
                    String key = childKeyList.getString(index);
                    int out = keys.indexOf(key);
                    if (out < 0) {
                        keys.add(key);
                        data.put(key, childData.get(key));
                        out = keys.size() - 1;
                    }
                    cells[(d / 2) * half + r][(d % 2) * half + c] = out;
                }
            }
        }
        return MapServerAccess.toJson(cells, keys, data);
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
