/*
 * Streams the rows of one table through a handler inside a database transaction, and works as one
 * parallel worker of AbstractDataConsumer through Supplier.get. Oracle sources get a single
 * connection bound to the thread. Other sources get a begun transaction set to repeatable-read
 * isolation. The filtered rows are scrolled in batches of 2000, and each row bumps the shared
 * counter, which triggers periodic GC and handler saves. After the scroll, a handler error or
 * cancel becomes an exception; otherwise the handler is awaited and flushed. The scroll is closed
 * and the connection released or the transaction committed on every exit.
 */
package com.gartalix.tiledispatch.consumer.abstractclass;

import com.gartalix.resources.Constants;
import com.gartalix.resources.command.QueryFilter;
import com.gartalix.resources.datasource.db.DbDataSource;
import com.gartalix.resources.datatable.ITable;
import com.gartalix.resources.datatable.dao.IScroll;
import com.gartalix.resources.sql.jdbc.Transactions;
import com.gartalix.service.manager.task.exception.TaskCancelException;
import com.gartalix.tiledispatch.base.AbstractBaseComponent;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.handler.abstractclass.AbstractTileHandlerStream;
import com.gartalix.tiledispatch.exception.ConsumeException;
import com.gartalix.tiledispatch.exception.TileCutConsumeException;

import java.sql.SQLException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubDataConsumer extends AbstractBaseComponent implements ITileConsumer, Supplier {
    Logger log = LoggerFactory.getLogger(getClass());
    protected AbstractTileHandlerStream handler;
    AtomicLong index;
    ITable table;
    QueryFilter filter;

    public SubDataConsumer(ITable table, AbstractTileHandlerStream handler, QueryFilter filter, AtomicLong index) {
        this.table = table;
        this.handler = handler;
        this.index = index;
        this.filter = filter;
    }

    @Override
    public void consume() throws ConsumeException {
        DbDataSource dataSource = (DbDataSource) table.getDataSource();
        if (dataSource.getDataSourceType().equals(Constants.DATA_SOURCE_TYPE.oracle)) {
            Transactions.useSingleConnectionInThread(dataSource);
        } else {
            try {
                Transactions.begin(dataSource);
            } catch (SQLException ex) {
             throw new ConsumeException(ex);
            }
            String sql = "set transaction ISOLATION LEVEL repeatable READ";
            // Kingbase takes the isolation level in its own begin statement rather than in a set
            // transaction statement.
            if(dataSource.getDataSourceType().equals(Constants.DATA_SOURCE_TYPE.kingbase)){
                sql = "begin transaction ISOLATION LEVEL repeatable READ";
            }
            dataSource.genericDao().doExecuteSql(sql,null,null);
            }
        IScroll<Object[]> scroll = null;
        try {
            // Opened inside the try, so a failure to open it still commits and releases the
            // transaction below.
            scroll = table.mapDao().scrollArray(filter, 2000);
            while (scroll.hasNext()) {
                // Checked before each row is read, so a handler failure or cancel ends the scroll
                // early; the checks after the loop then turn it into an exception.
                if(handler.isError() || handler.isCancel()){
                    break;
                }
                Object[] item = scroll.next();
                if (item != null) {
                    handler.handle(item);
                }
                // The counter is shared with the other sub-consumers, so the thresholds apply to
                // the combined count, null rows included. For example, the 20,000th row overall
                // triggers GC in whichever worker reaches it.
                long rowCount = index.addAndGet(1);
                if (rowCount % AbstractDataConsumer.FEATURE_GC_NUM_THRESHOLD == 0) {
                    System.gc();
                    log.info("达到阈值{}, 主动调用GC,清理垃圾内存", AbstractDataConsumer.FEATURE_GC_NUM_THRESHOLD);
                }
                if (rowCount % AbstractDataConsumer.FEATURE_NUM_THRESHOLD == 0) {
                    log.info("达到阈值{}, 写入数据", AbstractDataConsumer.FEATURE_NUM_THRESHOLD);
                    handler.save();
                }
            }
            if (handler.isError()) {
                throw new TileCutConsumeException(handler.getException().getMessage(), handler.getException());
            }
            if (handler.isCancel()){
                throw new TaskCancelException("任务被取消");
            }
            // Waits up to an hour for the handler's pending work before flushing it.
            handler.awaitTermination(1, TimeUnit.HOURS);
            handler.flush();
        } catch (Exception e) {
            throw new TileCutConsumeException(e);
        } finally {
            // Closed on every exit, a failure mid-scroll included.
            if (scroll != null) {
                scroll.close();
            }
            if (dataSource == null) {
                return;
            }
            if (dataSource.getDataSourceType().equals(Constants.DATA_SOURCE_TYPE.oracle)) {
                Transactions.connectionInThreadRelease(dataSource);
            } else {
                try {
                    Transactions.commit(dataSource);
                } catch (SQLException ex) {
                   // A commit failure thrown here replaces any exception that was already leaving
                   // the try.
                   throw new ConsumeException(ex);
                }
            }

        }
    }

    public void setIndex(AtomicLong index) {
        this.index = index;
    }

    @Override
    public void release() {

    }

    @Override
    public void setLogPool(ScheduledExecutorService logPool) {

    }


    @Override
    public Object get() {
        // Supplier cannot throw checked exceptions, so ConsumeException is wrapped. The
        // CompletableFuture then completes exceptionally, and AbstractDataConsumer sees that when
        // it waits.
        try {
            consume();
        } catch (ConsumeException ex) {
            throw new RuntimeException(ex);
        }
        return null;
    }

    @Override
    public void init() {
        if (init) {
            return;
        }
        // The flag is set before handler.init, so a later call does not retry an init that failed.
        init = true;
        this.handler.init();
    }

    @Override
    public void cancel() {
        // Marks this worker cancelled and tells the handler to stop; the scroll loop then sees the
        // handler's cancel state and ends.
        this.cancel = true;
        this.handler.cancel();
    }


}
