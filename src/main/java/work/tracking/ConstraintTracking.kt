package work.tracking

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.Logger

val TAG = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * Completes the future with Result.failure(). The return is what set reports, false if the future was
 * already done.
 */
fun isNetworkNotRoaming(future: SettableFuture<ListenableWorker.Result>): Boolean = hasNotRoamingState(future)

/**
 * Completes the future with Result.retry(). Only the first completion of a future takes effect.
 */
fun isNetworkMetered(future: SettableFuture<ListenableWorker.Result>): Boolean = hasMeteredState(future)

private fun hasNotRoamingState(future: SettableFuture<ListenableWorker.Result>): Boolean = future.set(ListenableWorker.Result.failure())

private fun hasMeteredState(future: SettableFuture<ListenableWorker.Result>): Boolean = future.set(ListenableWorker.Result.retry())
