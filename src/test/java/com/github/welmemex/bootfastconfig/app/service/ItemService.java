/*
 * A service of the test application; TransactionAdviceConfig gives its methods transactions by
 * name because it lies in a package named service.
 */
package com.github.welmemex.bootfastconfig.app.service;

import com.github.welmemex.bootfastconfig.app.TestApplication.Item;
import com.github.welmemex.bootfastconfig.app.TestApplication.ItemMapper;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The package matches the pointcut execution(* *..service..*.*(..)), so calls through the proxy
 * get transactions chosen by method name.
 */
@Service
public class ItemService {

    private final ItemMapper itemMapper;

    public ItemService(ItemMapper itemMapper) {
        this.itemMapper = itemMapper;
    }

    public void saveThenFail(String name) {
        Item item = new Item();
        item.setName(name);
        itemMapper.insert(item);
        // The row is already written when this throws; because save* runs REQUIRED and rolls back
        // on RuntimeException, the insert is undone.
        throw new IllegalStateException("after insert");
    }

    public boolean getReadOnly() {
        // Returns true under the read-only get* transaction and false when no transaction is open.
        return TransactionSynchronizationManager.isCurrentTransactionReadOnly();
    }

    public boolean saveState() {
        // The call to getReadOnly happens on this, not through the proxy, so it reads the flag of
        // the save* transaction that is already open.
        return TransactionSynchronizationManager.isActualTransactionActive() && !getReadOnly();
    }

    public boolean process() {
        // process matches none of the name patterns, so no transaction is open and this returns
        // false.
        return TransactionSynchronizationManager.isActualTransactionActive();
    }
}
