/*
 * Builds the set of tiles at one level that are covered by WKT regions grouped by layer, and
 * serves them as TileLayouts. init rasterises each layer's geometries with ScanLine into "x_y"
 * keys. It then merges the layers so each tile appears once, with a JSON filter that maps every
 * covering layer id to "all". hasNext, next and getCount work only after init, and calling init
 * again rebuilds all of this state. Tiles come out in HashMap order, not in spatial order.
 */
package com.gartalix.tiledispatch.consumer.scroll;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.ScanLine;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

public class WktArrayScroll implements ITileScroll {
    /**
     * Input that maps each layer id to its list of WKT strings.
     */
    Map<String, List<String>> layerRegionWktMap;
    /**
     * Maps each tile key "x_y" to its layout; init fills it.
     */
    Map<String,TileLayout> layoutMap;
    Iterator<TileLayout> iterator;
    private int level;
    IGridSystem grid;
    public WktArrayScroll(Map<String, List<String>> layerRegionWktMap, IGridSystem grid, int level){
        this.layerRegionWktMap = layerRegionWktMap;
        this.grid = grid;
        this.level = level;

    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public TileLayout next() {
        return this.iterator.next();
    }

    @Override
    public void init() {
            this.layoutMap = new HashMap<String, TileLayout>();
            Iterator<String> layerIterator = this.layerRegionWktMap.keySet().iterator();
            double[][] points = null;
            Map<String,Set<String>> setMap = new HashMap<String, Set<String>>();
            while (layerIterator.hasNext()){
                String layerId = layerIterator.next();
                Set<String> result = new HashSet<String>();
                List<String> wktList = this.layerRegionWktMap.get(layerId);
                for (int i = 0; i < wktList.size(); i++) {
                    String wkt = wktList.get(i);
                    // A WKT string that cannot be parsed prints its stack trace and stops init
                    // with a RuntimeException whose message starts with that WKT text.
                    try {
                        Geometry geom = new WKTReader().read(wkt);
                        points = ScanLine.create(geom);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new RuntimeException(wkt + "不是标准的WKT");
                    }
                    // A fresh ScanLine is made per geometry for this level only. Its extents are
                    // unioned into the layer's set, so a tile shared by several geometries of one
                    // layer counts once.
                    ScanLine scanLine = new ScanLine(1, new Integer[]{this.level}, this.grid);
                    scanLine.calculate(points);
                    result.addAll(scanLine.getExtents().get(this.level));
                }
                setMap.put(layerId,result);
            }
            Iterator<String> setKeyIterator = setMap.keySet().iterator();
            // At least one layer is required: with an empty map, this next() throws
            // NoSuchElementException.
            String firstSetKey = setKeyIterator.next();
            Set<String> firstSet = setMap.get(firstSetKey);
            Iterator<String> keysIterator = firstSet.iterator();
            GridExtent extent = null;
            while (keysIterator.hasNext()){
                String colrow = keysIterator.next();
                int x = Integer.valueOf(colrow.split("_")[0]);
                int y=Integer.valueOf(colrow.split("_")[1]);
                extent = grid.getExtent(level,x,y);
                JSONObject filterObj = new JSONObject(1);
                filterObj.put(firstSetKey,"all");
                this.layoutMap.put(colrow,new TileLayout(extent,filterObj.toJSONString()));
            }
          // Each remaining layer either adds its id to the filter of an existing tile or creates a
          // new tile. For example, if layer A covers {"3_4"} and B covers {"3_4","3_5"}, then
          // "3_4" gets {"A":"all","B":"all"} and "3_5" gets {"B":"all"}.
          if(this.layerRegionWktMap.size()>1){
              while (setKeyIterator.hasNext()){
                  String layerKey = setKeyIterator.next();
                  Set<String> colrowSet = setMap.get(layerKey);
                  Iterator<String> colrowIterator = colrowSet.iterator();
                  while (colrowIterator.hasNext()){
                      String colrow = colrowIterator.next();
                      if(this.layoutMap.containsKey(colrow)){
                          TileLayout existingLayout = this.layoutMap.get(colrow);
                          String filter=existingLayout.getExtraFilter();
                          JSONObject obj = JSON.parseObject(filter);
                          obj.put(layerKey,"all");
                          // The layout held in the map is changed in place, so it does not need to
                          // be put back.
                          existingLayout.setExtraFilter(obj.toJSONString());
                      }else{
                          int x = Integer.valueOf(colrow.split("_")[0]);
                          int y =Integer.valueOf(colrow.split("_")[1]);
                          extent = grid.getExtent(level,x,y);
                          JSONObject obj = new JSONObject(1);
                          obj.put(layerKey,"all");
                          this.layoutMap.put(colrow,new TileLayout(extent,obj.toJSONString()));
                      }
                  }
              }
          }
        this.iterator = this.layoutMap.values().iterator();

    }

    @Override
    public Long getCount() {
        // Counts distinct tiles after merging, not the sum of each layer's tiles.
        return (long) this.layoutMap.size();
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void release() {

    }
}
