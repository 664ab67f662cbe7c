/*
 * Wraps one RMS record store opened by name, creating it when absent, and turns every RMS failure
 * into a quiet default: null from readRecord, 0 from addRecord and nothing from writeRecord.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * 记录存储包装器
 */
public final class RecordStoreWrapper {
    
    /** 底层记录存储 */
    private RecordStore store;
    /** 存储名称 */
    private String storeName;

    public RecordStoreWrapper(String storeName) {
        // RecordStoreFullException is caught before its superclass RecordStoreException, the order
        // Java requires; both are ignored.
        try {
            this.storeName = storeName;
            store = RecordStore.openRecordStore(this.storeName, true);
        } catch (RecordStoreFullException rsfe) {
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * 读取记录
     */
    public final byte[] readRecord(int id) {
        // Gives the record's bytes, or null when the id is unknown or reading fails.
        byte[] data = null;
        try {
            data = store.getRecord(id);
        } catch (RecordStoreFullException rsfe) {
        } catch (RecordStoreException rse) {
        }
        return data;
    }

    /**
     * 写入记录
     */
    public final void writeRecord(
            int id, byte[] data, int offset, int length) {
        try {
            // Replaces an existing record; the id must already exist, so new records go through
            // addRecord.
            store.setRecord(id, data, offset, length);
        } catch (RecordStoreFullException rsfe) {
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * 添加记录
     */
    public final int addRecord(byte[] data, int offset, int length) {
        // Returns 0 on failure, which RMS never uses as a valid record id.
        int id = 0;
        try {
            id = store.addRecord(data, offset, length);
        } catch (RecordStoreFullException rsfe) {
        } catch (RecordStoreException rse) {
        }
        return id;
    }
}
