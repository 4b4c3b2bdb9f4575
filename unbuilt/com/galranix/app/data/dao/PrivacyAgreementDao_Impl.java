/*
 * Keeps one privacy_agreements row per openId and reads it back, storing the entity's two consent
 * flags as 0/1 integers, a nullable version string and a long time. The constructor builds one
 * whole-row insert adapter, one whole-row update adapter and three partial-update statements, all
 * tied to the same RoomDatabase. Each write runs through CoroutinesRoom.execute inside its own
 * transaction, so a failure rolls back. Reads come as a Flow that re-queries whenever the table
 * changes, or as a one-shot cancellable suspend lookup; both yield null when no row has the given
 * openId.
 */
package com.galranix.app.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galranix.app.data.entity.PrivacyAgreementEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PrivacyAgreementDao_Impl implements PrivacyAgreementDao {
  // Database that every adapter and statement below is bound to; all transactions begin and end on
  // it.
  private final RoomDatabase __db;

  // INSERT OR REPLACE makes insert act as an upsert: a row that conflicts on a unique column is
  // deleted and the new values are written in its place.
  private final EntityInsertionAdapter<PrivacyAgreementEntity> __insertionAdapterOfPrivacyAgreementEntity;

  // Matches the row by openId; with UPDATE OR ABORT a constraint conflict raises an exception, and
  // an unknown openId simply changes nothing.
  private final EntityDeletionOrUpdateAdapter<PrivacyAgreementEntity> __updateAdapterOfPrivacyAgreementEntity;

  // The three shared statements are acquired and released around each call, so one compiled
  // statement is reused while it is free.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePrivacyPolicyAgreement;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUserAgreementAgreement;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBothAgreements;

  public PrivacyAgreementDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrivacyAgreementEntity = new EntityInsertionAdapter<PrivacyAgreementEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `privacy_agreements` (`openId`,`unionId`,`privacyPolicyAgreed`,`userAgreementAgreed`,`agreedVersion`,`agreedTime`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PrivacyAgreementEntity entity) {
        // Parameter order must follow the column list in createQuery: 1 openId, 2 unionId, 3 and 4
        // the flags, 5 agreedVersion, 6 agreedTime.
        statement.bindString(1, entity.getOpenId());
        statement.bindString(2, entity.getUnionId());
        // Booleans go in as integers (true becomes 1, false 0); reads turn any nonzero value back
        // into true.
        final int _tmp = entity.getPrivacyPolicyAgreed() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.getUserAgreementAgreed() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        // bindString does not accept null, so a missing version is written as SQL NULL through
        // bindNull.
        if (entity.getAgreedVersion() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAgreedVersion());
        }
        statement.bindLong(6, entity.getAgreedTime());
      }
    };
    this.__updateAdapterOfPrivacyAgreementEntity = new EntityDeletionOrUpdateAdapter<PrivacyAgreementEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `privacy_agreements` SET `openId` = ?,`unionId` = ?,`privacyPolicyAgreed` = ?,`userAgreementAgreed` = ?,`agreedVersion` = ?,`agreedTime` = ? WHERE `openId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PrivacyAgreementEntity entity) {
        statement.bindString(1, entity.getOpenId());
        statement.bindString(2, entity.getUnionId());
        final int _tmp = entity.getPrivacyPolicyAgreed() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.getUserAgreementAgreed() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        if (entity.getAgreedVersion() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAgreedVersion());
        }
        statement.bindLong(6, entity.getAgreedTime());
        // Parameter 7 fills the WHERE clause with the same openId as parameter 1, so the key
        // column is rewritten to its own value.
        statement.bindString(7, entity.getOpenId());
      }
    };
    this.__preparedStmtOfUpdatePrivacyPolicyAgreement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Touches only the privacy-policy flag plus version and time; the stored user-agreement
        // flag is left as it is.
        final String _query = "UPDATE privacy_agreements SET privacyPolicyAgreed = ?, agreedVersion = ?, agreedTime = ? WHERE openId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUserAgreementAgreement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Mirror of the statement above: only the user-agreement flag changes, the privacy-policy
        // flag keeps its stored value.
        final String _query = "UPDATE privacy_agreements SET userAgreementAgreed = ?, agreedVersion = ?, agreedTime = ? WHERE openId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBothAgreements = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets both flags in one statement so they cannot end up written under different versions
        // or times.
        final String _query = "UPDATE privacy_agreements SET privacyPolicyAgreed = ?, userAgreementAgreed = ?, agreedVersion = ?, agreedTime = ? WHERE openId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final PrivacyAgreementEntity agreement,
      final Continuation<? super Unit> $completion) {
    // The true argument runs the Callable as a transaction on Room's transaction context; the
    // Object return follows the suspend-function calling convention.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls the write back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfPrivacyAgreementEntity.insert(agreement);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final PrivacyAgreementEntity agreement,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows changed, which is ignored here, so updating an
          // absent row is not reported as an error.
          __updateAdapterOfPrivacyAgreementEntity.handle(agreement);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updatePrivacyPolicyAgreement(final String openId, final boolean agreed,
      final String version, final long agreedTime, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The acquired statement must go back through release in the outer finally, even when the
        // update throws, so the shared statement can be reused.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePrivacyPolicyAgreement.acquire();
        int _argIndex = 1;
        final int _tmp = agreed ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, version);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, agreedTime);
        _argIndex = 4;
        _stmt.bindString(_argIndex, openId);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded; an openId with no row updates zero rows without
            // any signal to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdatePrivacyPolicyAgreement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateUserAgreementAgreement(final String openId, final boolean agreed,
      final String version, final long agreedTime, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire, bind, execute and release sequence as updatePrivacyPolicyAgreement, with
        // the user-agreement flag in parameter 1.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserAgreementAgreement.acquire();
        int _argIndex = 1;
        final int _tmp = agreed ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, version);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, agreedTime);
        _argIndex = 4;
        _stmt.bindString(_argIndex, openId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateUserAgreementAgreement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateBothAgreements(final String openId, final boolean privacyAgreed,
      final boolean userAgreed, final String version, final long agreedTime,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Five parameters here: both flags first, then version, time and the openId for the WHERE
        // clause.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBothAgreements.acquire();
        int _argIndex = 1;
        final int _tmp = privacyAgreed ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        final int _tmp_1 = userAgreed ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp_1);
        _argIndex = 3;
        _stmt.bindString(_argIndex, version);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, agreedTime);
        _argIndex = 5;
        _stmt.bindString(_argIndex, openId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateBothAgreements.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<PrivacyAgreementEntity> getAgreement(final String openId) {
    final String _sql = "SELECT * FROM privacy_agreements WHERE openId = ?";
    // Takes a pooled query with room for one argument; the openId is bound once and reused on
    // every re-run of the flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, openId);
    // The Callable is re-run and its result emitted each time Room reports a change to
    // privacy_agreements, including an emission of null after the row disappears.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"privacy_agreements"}, new Callable<PrivacyAgreementEntity>() {
      @Override
      @Nullable
      public PrivacyAgreementEntity call() throws Exception {
        // Each run opens a fresh cursor and closes it in the finally block, so no cursor outlives
        // one emission.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the order SELECT * returns them in does not matter;
          // a missing column throws.
          final int _cursorIndexOfOpenId = CursorUtil.getColumnIndexOrThrow(_cursor, "openId");
          final int _cursorIndexOfUnionId = CursorUtil.getColumnIndexOrThrow(_cursor, "unionId");
          final int _cursorIndexOfPrivacyPolicyAgreed = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyPolicyAgreed");
          final int _cursorIndexOfUserAgreementAgreed = CursorUtil.getColumnIndexOrThrow(_cursor, "userAgreementAgreed");
          final int _cursorIndexOfAgreedVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "agreedVersion");
          final int _cursorIndexOfAgreedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "agreedTime");
          final PrivacyAgreementEntity _result;
          // Only the first row is read; any further matches are ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpOpenId;
            _tmpOpenId = _cursor.getString(_cursorIndexOfOpenId);
            final String _tmpUnionId;
            _tmpUnionId = _cursor.getString(_cursorIndexOfUnionId);
            final boolean _tmpPrivacyPolicyAgreed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPrivacyPolicyAgreed);
            _tmpPrivacyPolicyAgreed = _tmp != 0;
            final boolean _tmpUserAgreementAgreed;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUserAgreementAgreed);
            _tmpUserAgreementAgreed = _tmp_1 != 0;
            final String _tmpAgreedVersion;
            // The NULL check keeps a stored SQL NULL as a Java null version instead of reading it
            // through getString.
            if (_cursor.isNull(_cursorIndexOfAgreedVersion)) {
              _tmpAgreedVersion = null;
            } else {
              _tmpAgreedVersion = _cursor.getString(_cursorIndexOfAgreedVersion);
            }
            final long _tmpAgreedTime;
            _tmpAgreedTime = _cursor.getLong(_cursorIndexOfAgreedTime);
            _result = new PrivacyAgreementEntity(_tmpOpenId,_tmpUnionId,_tmpPrivacyPolicyAgreed,_tmpUserAgreementAgreed,_tmpAgreedVersion,_tmpAgreedTime);
          } else {
            // No matching row gives null rather than an exception.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is released only when the Callable is finalized, because the flow may run it
      // many times; releasing after the first run would leave later emissions with a returned
      // query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAgreementSuspend(final String openId,
      final Continuation<? super PrivacyAgreementEntity> $completion) {
    final String _sql = "SELECT * FROM privacy_agreements WHERE openId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, openId);
    // Cancelling the calling coroutine triggers this signal, which cancels a query that is still
    // running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument runs this read outside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PrivacyAgreementEntity>() {
      @Override
      @Nullable
      public PrivacyAgreementEntity call() throws Exception {
        // Same row mapping as getAgreement, but run once and handed to the continuation.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfOpenId = CursorUtil.getColumnIndexOrThrow(_cursor, "openId");
          final int _cursorIndexOfUnionId = CursorUtil.getColumnIndexOrThrow(_cursor, "unionId");
          final int _cursorIndexOfPrivacyPolicyAgreed = CursorUtil.getColumnIndexOrThrow(_cursor, "privacyPolicyAgreed");
          final int _cursorIndexOfUserAgreementAgreed = CursorUtil.getColumnIndexOrThrow(_cursor, "userAgreementAgreed");
          final int _cursorIndexOfAgreedVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "agreedVersion");
          final int _cursorIndexOfAgreedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "agreedTime");
          final PrivacyAgreementEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpOpenId;
            _tmpOpenId = _cursor.getString(_cursorIndexOfOpenId);
            final String _tmpUnionId;
            _tmpUnionId = _cursor.getString(_cursorIndexOfUnionId);
            final boolean _tmpPrivacyPolicyAgreed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPrivacyPolicyAgreed);
            _tmpPrivacyPolicyAgreed = _tmp != 0;
            final boolean _tmpUserAgreementAgreed;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUserAgreementAgreed);
            _tmpUserAgreementAgreed = _tmp_1 != 0;
            final String _tmpAgreedVersion;
            if (_cursor.isNull(_cursorIndexOfAgreedVersion)) {
              _tmpAgreedVersion = null;
            } else {
              _tmpAgreedVersion = _cursor.getString(_cursorIndexOfAgreedVersion);
            }
            final long _tmpAgreedTime;
            _tmpAgreedTime = _cursor.getLong(_cursorIndexOfAgreedTime);
            _result = new PrivacyAgreementEntity(_tmpOpenId,_tmpUnionId,_tmpPrivacyPolicyAgreed,_tmpUserAgreementAgreed,_tmpAgreedVersion,_tmpAgreedTime);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the flow version, the query is released right after its single run, together
          // with the cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list: every column maps directly to a String, int or long, so no type
  // converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
