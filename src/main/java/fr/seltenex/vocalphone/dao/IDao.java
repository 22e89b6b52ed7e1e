/*
 * Contract for table access to models keyed by TKey: listing, lookup by key, insert, update,
 * deletion and highest key.
 */
package fr.seltenex.vocalphone.dao;

import fr.seltenex.vocalphone.models.IModel;

import java.util.List;

public interface IDao<T extends IModel<TKey>, TKey> {
    List<T> getAll();
    T update(T item);
    long insert(T item);
    T findById(TKey id);
    void delete(TKey id);
    void deleteAll();
    int getHighestID();
}
