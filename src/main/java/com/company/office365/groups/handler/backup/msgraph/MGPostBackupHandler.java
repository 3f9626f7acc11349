/*
 * Backs up the posts of each group's conversation threads as mail message rows through a
 * four-stage queue pipeline. backupItems pages the point's group rows and lists each group's
 * threads. It either enqueues posts straight from the expanded listing or queues the thread for
 * one of four download workers that list its posts. A single classifier wraps posts as messages
 * and, in incremental runs, drops those whose checksum matches a prior savepoint row; a single
 * fetcher loads full data for the rest, and a single saver writes them and deletes handled temp
 * savepoint rows. The queues and statistics are fields shared by all stages, and process stops the
 * stages in pipeline order.
 */
package com.company.office365.groups.handler.backup.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.FetchOutcome;
import com.company.core.data.GateCriteria;
import com.company.core.data.MeasureType;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.model.ConversationThread;
import com.company.office365.groups.gate.model.Post;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.handler.backup.FolderBackupHandler;
import com.company.office365.outlook.handler.backup.MessageBackupHandler;
import com.company.office365.outlook.util.MessageProcessHelper;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.util.ByteBudgetedBlockingQueue;
import com.company.product.util.CommonUtils;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.SystemUtils;
import com.company.product.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Runs as a void handler over a groups session factory with voidHandle as the entry point; one
 * instance holds the queues and statistics of one run for its single backup point.
 */
public class MGPostBackupHandler
        extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    /**
     * Lighter-weight field selector for post lists.
     * Does NOT include {@code body} or {@code attachments} — each item is
     * significantly smaller. Body and attachments are fetched separately
     * for changed items only (see {@link #loadFullPostData}).
     */
    private static final String LIGHTWEIGHT_POST_SELECT = String.join(",",
            "id",
            "changeKey",
            "createdDateTime",
            "lastModifiedDateTime",
            "receivedDateTime",
            "conversationId",
            "hasAttachments",
            "importance"
    );

    /**
     * $select for threads listing (GET groups/{id}/threads).
     */
    private static final String THREAD_SELECT = String.join(",",
            "id",
            "topic",
            "hasAttachments",
            "isLocked",
            "lastDeliveredDateTime",
            "preview",
            "uniqueSenders",
            "toRecipients",
            "ccRecipients"
    );

    /**
     * Incremental backups expand the first {@code N} posts of every thread
     * ({@code $expand=posts($select=...;$top=N)}). Threads with
     * <strong>fewer</strong> posts than this cap are complete in that
     * response and are processed inline; threads AT this cap still get the
     * full posts listing.
     */
    private static final int EXPANDED_THREAD_POSTS_CAP = 10;

    /**
     * The backup point being written: its type selects incremental or full behaviour at every
     * stage, and its id scopes the folder, user and prior-savepoint lookups.
     */
    private final PointRow pointRow;

    /**
     * Byte budget of each byte-bounded queue below (1 GiB).
     */
    private final long queueByteCapacity = 1024L * 1024L * 1024L;
    /**
     * Threads awaiting a full posts listing, bounded at 1,000 entries by count alone, with no byte
     * weighing.
     */
    private final BlockingQueue<ThreadData> threadToProcessQueue =
            new LinkedBlockingQueue<>(1_000);
    /**
     * Posts awaiting classification, bounded to 100 entries and to the byte budget, each post
     * weighed by weighPostData.
     */
    private final ByteBudgetedBlockingQueue<PostData> postToProcessQueue = new ByteBudgetedBlockingQueue<>(
            100, queueByteCapacity, MGPostBackupHandler::weighPostData);
    /** Weighs only the posts of a batch that are still to be fetched. */
    private final ByteBudgetedBlockingQueue<ClassifiedBatch> toFetchQueue = new ByteBudgetedBlockingQueue<>(
            10, queueByteCapacity,
            batch -> batch.toFetch().stream()
                    .mapToLong(wrapper -> weighPostData(wrapper.getPostData()))
                    .sum());
    /** Carries fully-loaded posts, weighed by the batch's estimated bytes. */
    private final ByteBudgetedBlockingQueue<FetchedBatch> toPersistQueue = new ByteBudgetedBlockingQueue<>(
            1_000, queueByteCapacity, FetchedBatch::estimatedBytes);

    /** Run summary and throughput/memory metrics accumulated across the run;
     * emitted once by {@link #logJobMetricsSummary} after the queues drain. */
    private final PostBackupStatistics statistics = new PostBackupStatistics();

    public MGPostBackupHandler(PointRow pointRow) {
        this.pointRow = pointRow;
    }

    @Override
    protected void voidHandle() {
        // The three detailed counters are started before any work and finished in the finally
        // block, so they bracket the run even when it fails.
        getSessionFactory().getDetailedMailFolders().started();
        getSessionFactory().getDetailedMessages().started();
        getSessionFactory().getDetailedMessageAttachments().started();
        try {
            // The whole pipeline, including the waits for every stage, runs inside one
            // transactional wrap around process.
            TransactionalProvider.wrap(
                    this::process,
                    getSessionFactory());
        } catch (Throwable e) {
            // On any failure the four queues are emptied before the exception is rethrown through
            // CommonException.build, so the handler holds no queued posts or batches afterwards.
            threadToProcessQueue.clear();
            postToProcessQueue.clear();
            toFetchQueue.clear();
            toPersistQueue.clear();
            throw CommonException.build(e);
        } finally {
            getSessionFactory().getDetailedMessages().finished();
            getSessionFactory().getDetailedMessageAttachments().finished();
            getSessionFactory().getDetailedMailFolders().finished();
        }
    }

    /**
     * Starts all stage workers, prepares the prior backups, feeds the pipeline from backupItems
     * and then shuts the stages down one by one. A stage's finished flag is set only after every
     * worker of the stage before it has completed, so no stage is told to finish while its input
     * queue can still receive items.
     */
    private void process() {
        // Baselines for the final metrics line: wall-clock start, used heap and cumulative GC
        // time.
        final long jobStart = DatetimeUtils.nowMillis();
        final long heapUsedBefore = SystemUtils.heapUsedBytes();
        final long gcTimeBefore = SystemUtils.totalGcTimeMillis();
        final AtomicBoolean downloadFinished = new AtomicBoolean(false);
        final AtomicBoolean classifyFinished = new AtomicBoolean(false);
        final AtomicBoolean fetchFinished = new AtomicBoolean(false);
        final AtomicBoolean saveFinished = new AtomicBoolean(false);

        // Consumers are started before backupItems produces anything, so the bounded thread queue
        // is drained from the first listing page onward.
        List<Future<?>> postDownloadProcesses = createPostDownloadFutures(downloadFinished);
        List<Future<?>> classifyProcesses = createClassifyFutures(classifyFinished);
        List<Future<?>> fetchProcesses = createFetchFutures(fetchFinished);
        List<Future<?>> saveQueueProcesses = createPersistFutures(saveFinished);

        // Filter that restricts prior-backup preparation to messages in the point's mail folders.
        MessageRow messageFilter = new MessageRow();
        messageFilter.setColumnValue(MessageRow.FOLDER_ID,
                OutlookUtil.getFolderIds(getSessionFactory(), pointRow, FolderType.MAIL));
        RepositoryUtil.preparePreviousBackups(getSessionFactory(),
                pointRow, messageFilter,
                getSessionFactory().getDaoFactory().getMessageDao(),
                null);
        try {
            backupItems();
        } finally {
            // Each wait is nested in the previous one's finally, so a failure while waiting on one
            // stage still signals and awaits every later stage; e.g. if a download worker failed,
            // classify, fetch and save are still flagged and joined before the exception
            // propagates.
            try {
                downloadFinished.set(true);
                ThreadUtils.waitCompleteFutures(postDownloadProcesses);
            } finally {
                try {
                    classifyFinished.set(true);
                    ThreadUtils.waitCompleteFutures(classifyProcesses);
                } finally {
                    try {
                        fetchFinished.set(true);
                        ThreadUtils.waitCompleteFutures(fetchProcesses);
                    } finally {
                        saveFinished.set(true);
                        ThreadUtils.waitCompleteFutures(saveQueueProcesses);
                    }
                }
            }
        }
        // Runs only after the save stage has drained, so it sees the temp savepoint after
        // persistPosts has deleted the rows of every post it handled; rows of posts confirmed
        // absent upstream are still there.
        OutlookUtil.writeRemainingMessagesAsDeleted(getSessionFactory(), pointRow);
        logJobMetricsSummary(jobStart, heapUsedBefore, gcTimeBefore);
    }

    private void logJobMetricsSummary(final long jobStart,
                                      final long heapUsedBefore,
                                      final long gcTimeBefore) {
        // Elapsed time is clamped to at least 1 ms so the per-second rates never divide by zero.
        // The heap delta is a plain difference and can be negative when collections freed more
        // than the run kept.
        getSessionFactory().info(statistics.generateStatisticInfo(
                        pointRow.getId(),
                        Math.max(1, DatetimeUtils.nowMillis() - jobStart),
                        getSessionFactory().getDetailedMessages().getSavedCount().get(),
                        getSessionFactory().getProcessedSize().get(),
                        SystemUtils.heapUsedBytes() - heapUsedBefore,
                        SystemUtils.totalGcTimeMillis() - gcTimeBefore));
    }

    private List<Future<?>> createPostDownloadFutures(AtomicBoolean downloadFinished) {
        List<Future<?>> postDownloadProcesses = new ArrayList<>();
        // Four download workers, named MGPostDownload_0 to MGPostDownload_3, list thread posts
        // concurrently; every later stage has exactly one worker.
        for (int i = 0; i < 4; i++) {
            Future<?> future = SessionUtil.async(new BulkProcess<ThreadData>(
                            getSessionFactory(),
                            threadToProcessQueue,
                            downloadFinished,
                            1) {
                        @Override
                        protected void process(List<ThreadData> tasks) {
                            getSessionFactory().isAborted();

                            for (ThreadData task : tasks) {
                                getSessionFactory().isAborted();

                                // Each task is one thread; downloadPosts pages through its posts
                                // and feeds them to the classify queue.
                                downloadPosts(task);
                            }
                        }
                    },
                    "MGPostDownload_" + i);
            postDownloadProcesses.add(future);
        }
        return postDownloadProcesses;
    }

    private List<Future<?>> createClassifyFutures(AtomicBoolean classifyFinished) {
        List<Future<?>> classifyProcesses = new ArrayList<>();
        // The loop runs once, so a single worker classifies. Posts arrive as a list, which lets
        // one prior-savepoint query in classifyPosts cover every post in it.
        for (int i = 0; i < 1; i++) {
            Future<?> future = SessionUtil.async(new BulkProcess<PostData>(
                            getSessionFactory(),
                            postToProcessQueue,
                            classifyFinished,
                            20) {
                        @Override
                        protected void process(List<PostData> tasks) {
                            classifyPosts(tasks);
                        }
                    },
                    "MGPostClassify_" + i);
            classifyProcesses.add(future);
        }
        return classifyProcesses;
    }

    private List<Future<?>> createFetchFutures(AtomicBoolean fetchFinished) {
        List<Future<?>> fetchProcesses = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            // A single fetch worker takes classified batches one by one and turns each into a
            // FetchedBatch for the saver.
            Future<?> future = SessionUtil.async(new BulkProcess<ClassifiedBatch>(
                            getSessionFactory(),
                            toFetchQueue,
                            fetchFinished,
                            1) {
                        @Override
                        protected void process(List<ClassifiedBatch> tasks) {
                            for (ClassifiedBatch task : tasks) {
                                getSessionFactory().isAborted();

                                fetchPosts(task);
                            }
                        }
                    },
                    "MGPostFetch_" + i);
            fetchProcesses.add(future);
        }
        return fetchProcesses;
    }

    private List<Future<?>> createPersistFutures(AtomicBoolean saveFinished) {
        List<Future<?>> saveQueueProcesses = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            // A single saver handles fetched batches one at a time, so temp savepoint deletions
            // and message writes from different batches never interleave.
            Future<?> future = SessionUtil.async(new BulkProcess<FetchedBatch>(
                            getSessionFactory(),
                            toPersistQueue,
                            saveFinished,
                            1) {
                        @Override
                        protected void process(List<FetchedBatch> tasks) {
                            for (FetchedBatch task : tasks) {
                                getSessionFactory().isAborted();

                                persistPosts(task);
                            }
                        }
                    },
                    "MGPostSaver_" + i);
            saveQueueProcesses.add(future);
        }
        return saveQueueProcesses;
    }

    /**
     * Stage 1: Page through the point's group rows and list the threads of
     * each non-deleted group.
     */
    private void backupItems() {
        getSessionFactory().isAborted();
        // Group rows are read in pages of 100 by offset. The offset is advanced before the page is
        // processed and the loop ends on the first empty page; e.g. 230 groups take four queries
        // at offsets 0, 100, 200 and 300, the last returning nothing.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setLimit(100)
                .setOffset(0);

        FolderRow folderRow = null;

        List<GroupRow> groupRowList;
        do {
            groupRowList = getSessionFactory().getDaoFactory().getGroupDao().getRecursiveFull(
                    pointRow,
                    daoCriteriaBuilder.build());
            getSessionFactory().debug("Received {} group rows", groupRowList.size());
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                    + daoCriteriaBuilder.getLimit().longValue());
            for (GroupRow groupRow : groupRowList) {
                // Groups whose row is marked deleted are logged and their threads are not listed.
                if (Objects.equals(groupRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Skip deleted group row: \"{}\"", groupRow);
                    continue;
                }
                // The Inbox folder row is resolved once, on the first non-deleted group, and every
                // group of the run shares it. The folder counters are therefore raised once, and a
                // point whose groups are all deleted gets no folder row.
                if (folderRow == null) {
                    folderRow = getStubInboxFolderRow();

                    getSessionFactory().getDetailedMailFolders().getDiscoveredCount().incrementAndGet();
                    getSessionFactory().getDetailedMailFolders().getProcessedCount().incrementAndGet();
                    getSessionFactory().getDetailedMailFolders().getSavedCount().incrementAndGet();
                }
                // Lists this group's threads and feeds the pipeline; returns once every listing
                // page is consumed while the downstream stages keep working.
                backupData(groupRow, folderRow);
            }
        } while (!groupRowList.isEmpty());
    }

    private FolderRow getStubInboxFolderRow() {
        // Incremental runs reuse the newest Inbox folder row of this point or any parent point,
        // the newest being the one with the greatest id. Posts thereby keep the folder id of
        // earlier savepoints.
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            FolderRow filter = new FolderRow();
            filter.setColumnValue(FolderRow.POINT_ID,
                    getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
            filter.setExternalId("Inbox");
            List<FolderRow> folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRows(filter);
            if (!folderRows.isEmpty()) {
                return folderRows.stream().max(Comparator.comparing(FolderRow::getId)).get();
            }
        }

        // Full runs, and incremental runs that find no Inbox row, create and save a new folder row
        // named Inbox owned by the newest user row. Its checksum is computed over the same folder
        // checksum indexes the folder backup handler uses.
        UserRow userRow = getUserRow();
        FolderRow folderRow = new FolderRow();
        folderRow.generateId(getSessionFactory());
        folderRow.setDisplayName("Inbox");
        folderRow.setWellKnownName("Inbox");
        folderRow.setExternalId("Inbox");
        folderRow.setType(FolderType.MAIL);
        folderRow.setUserId(userRow.getId());
        folderRow.setStatus(Status.ACTIVE);
        folderRow.setPointId(pointRow.getId());
        folderRow.setReadOnly(false);
        folderRow.setChecksum(RowUtils.checksum(
                folderRow,
                FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));
        getSessionFactory().getDaoFactory().getFolderDao().saveTotal(Collections.singletonList(folderRow));
        return folderRow;
    }

    private UserRow getUserRow() {
        UserRow filter = new UserRow();
        filter.setColumnValue(IndexDefinition.POINT_ID,
                getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        List<UserRow> userRows = getSessionFactory().getDaoFactory().getUserDao().getRows(filter);
        // Picks the user row with the greatest id among this point and its parents; at least one
        // must exist, otherwise Optional.get throws NoSuchElementException.
        return userRows.stream().max(Comparator.comparing(UserRow::getId)).get();
    }

    /**
     * Per-mailbox throttle key for the group, based on its external id.
     */
    private GraphMailboxThrottle.Key keyFor(GroupRow groupRow) {
        return GraphMailboxThrottle.keyFor(getSessionFactory(), groupRow.getExternalId());
    }

    /**
     * Keeps the prior row and its blobs as the last savepoint left them and
     * counts the item's post and attachment units as processed. Used by the
     * stream repository path in {@link #classifyPosts} and by
     * {@link #persistPosts} for posts whose full fetch failed
     * non-authoritatively.
     */
    private void retainPriorPost(final MessageRow item,
                                 final MessageRow existRow,
                                 final Map<String, List<MailAttachmentRow>> attachmentsByMessageId) {
        // The new item row, not the prior one, is reported as unchanged, while attachments are
        // looked up under the prior row's id. The message counts as processed once, plus once per
        // prior attachment.
        getSessionFactory().getPipeProvider().fileNotChanged(
                item,
                pointRow,
                BlobPrefix.OFFICE365_MAIL);
        getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
        // A prior row without attachments has no map entry and adds nothing beyond the message
        // itself.
        for (final MailAttachmentRow attachmentRow :
                attachmentsByMessageId.getOrDefault(existRow.getId(), List.of())) {
            getSessionFactory().getPipeProvider().fileNotChanged(
                    attachmentRow,
                    pointRow,
                    BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
            getSessionFactory().getDetailedMessageAttachments().getProcessedCount()
                    .incrementAndGet();
        }
    }

    private Map<String, List<MailAttachmentRow>> fetchAttachmentsByMessageId(
            final Collection<String> messageIds) {
        // One DAO call for all ids, grouped by the owning message id; messages without attachments
        // have no key in the result.
        return getSessionFactory().getDaoFactory().getMailAttachmentDao()
                .getRows(messageIds).stream()
                .collect(Collectors.groupingBy(MailAttachmentRow::getMessageId));
    }

    private void backupData(GroupRow groupRow,
                            FolderRow folderRow) {
        // Relative Graph path of the group's thread collection, e.g.
        // groups/{groupExternalId}/threads.
        final String threadPath = String.join("/",
                "groups",
                groupRow.getExternalId(),
                "threads");

        final boolean isIncremental = pointRow.getType() == BackupType.INCREMENTAL;

        // Every thread listing page is rate-limited per mailbox.
        final GraphMailboxThrottle.Key mailboxKey = keyFor(groupRow);

        final GateCriteria criteria = Office365Util.createCriteriaBeta(threadPath, 100)
                .setParam("$select", THREAD_SELECT)
                .setMailboxKey(mailboxKey);

        // Incremental only: prefetch the first EXPANDED_THREAD_POSTS_CAP
        // posts per thread in the same response.
        if (isIncremental) {
            // With the cap of 10 the parameter reads
            // posts($select=id,changeKey,...,importance;$top=10), so each listed thread carries at
            // most ten posts with lightweight fields only.
            criteria.setParam("$expand", String.format(
                    "posts($select=%s;$top=%d)",
                    LIGHTWEIGHT_POST_SELECT,
                    EXPANDED_THREAD_POSTS_CAP));
        }

        // The iterator yields one page of threads per next call.
        IteratorGate<ConversationThread> iterator = getSessionFactory()
                .getGateFactory().getConversationThreadGate().bind(criteria);

        final long listStart = DatetimeUtils.nowMillis();
        int threadsDiscovered = 0;
        int threadsQueued = 0;
        int inlinePosts = 0;
        int fallbackThreads = 0;

        while (iterator.hasNext()) {
            // Hold the per-mailbox permit only for the Graph call; the rows
            // are processed after release.
            GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
            final List<ConversationThread> conversationThreadList;
            try {
                conversationThreadList = iterator.next();
            } finally {
                GraphMailboxThrottle.release(mailboxKey);
            }

            // An empty page is skipped without ending the loop; hasNext alone decides when listing
            // stops.
            if (conversationThreadList.isEmpty()) {
                continue;
            }
            for (final ConversationThread conversationThread : conversationThreadList) {
                threadsDiscovered++;
                // only the expand response carries a posts collection:
                // a null here (non-incremental request, or a
                // response without the expanded field) routes the thread to
                // the full posts listing, never to "no posts exist"
                final List<Post> inlinePostList =
                        isIncremental ? conversationThread.getPosts() : null;
                boolean inlineHandled = false;
                // Routing example: a thread whose expansion returned 9 posts is complete and its 9
                // posts are enqueued here. One that returned exactly 10 may have more, so it is
                // queued for the full listing. An empty expansion counts as handled with no posts.
                if (inlinePostList != null
                        && inlinePostList.size() < EXPANDED_THREAD_POSTS_CAP) {
                    // known-complete window — process inline, skipping
                    // the per-thread listing round-trip entirely
                    for (Post post : inlinePostList) {
                        enqueuePost(
                                groupRow,
                                folderRow,
                                conversationThread,
                                post);
                        inlinePosts++;
                    }
                    inlineHandled = true;
                }
                if (!inlineHandled) {
                    // Only incremental threads that reached the cap are counted; in full runs
                    // every thread is queued here and none is counted.
                    if (isIncremental) {
                        fallbackThreads++;
                    }
                    final long offerStart = DatetimeUtils.nowMillis();
                    // The offer is timed under MeasureType.OFFER, and the queue depth right after
                    // it is recorded as a high-water candidate.
                    QueueUtils.offer(
                            new ThreadData(
                                    groupRow,
                                    folderRow,
                                    conversationThread),
                            threadToProcessQueue);
                    getSessionFactory().measure(MeasureType.OFFER)
                            .calcInteractionTime(offerStart);
                    statistics.recordThreadQueue(threadToProcessQueue.size());
                    threadsQueued++;
                }
            }
        }
        // Listing time is reported against the number of threads discovered, inline and queued
        // alike.
        getSessionFactory().measure(MeasureType.MG_POST_LIST_THREADS)
                .calcInteractionTime(listStart, threadsDiscovered);
        statistics.addInlineExpandedPosts(inlinePosts);
        statistics.addExpandedThreadsFallback(fallbackThreads);
        getSessionFactory().info(
                "MG-POST-BACKUP-METRICS: group=\"{}\" threadsDiscovered={}"
                        + " threadsQueuedForListing={} postsEnqueuedInline={}"
                        + " threadsFallenBackToListing={} threadListElapsedMs={}",
                groupRow.getExternalId(),
                threadsDiscovered,
                threadsQueued,
                inlinePosts,
                fallbackThreads,
                DatetimeUtils.nowMillis() - listStart);
    }


    /**
     * Stage 2: Download post listing for a single group thread.
     * <p>
     * For each post, queues a {@link PostData} for classification. In
     * incremental backups the listing carries only lightweight fields and
     * the full post data is loaded in Stage 4 only for posts that have changed.
     */
    private void downloadPosts(ThreadData threadData) {
        // Lists one thread's posts. Incremental runs select only the lightweight fields, leaving
        // body and attachments to loadFullPostData for changed posts. Full runs expand attachments
        // and the extended property so classifyPosts can hand the listed posts straight to
        // persisting.
        final boolean isIncremental = pointRow.getType() == BackupType.INCREMENTAL;

        final GraphMailboxThrottle.Key mailboxKey = keyFor(threadData.groupRow());

        // Path example: groups/{groupExternalId}/threads/{threadId}/posts.
        final GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/",
                        "groups",
                        threadData.groupRow().getExternalId(),
                        "threads",
                        threadData.conversationThread().getId(),
                        "posts"), 100)
                .setMailboxKey(mailboxKey);

        if (isIncremental) {
            criteria.setParam("$select", LIGHTWEIGHT_POST_SELECT);
        } else {
            criteria.setParam("$expand", expandAdditionalPostInfo());
        }

        IteratorGate<Post> iterator = getSessionFactory()
                .getGateFactory().getPostGate().bind(criteria);

        final long listStart = DatetimeUtils.nowMillis();
        int postsEnqueued = 0;
        // Each page is taken under the group's mailbox throttle key, the same key backupData and
        // loadFullPostData use for that group.
        while (iterator.hasNext()) {
            // the permit is held only for the next() call
            GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
            final List<Post> postList;
            try {
                postList = iterator.next();
            } finally {
                GraphMailboxThrottle.release(mailboxKey);
            }

            if (postList.isEmpty()) {
                continue;
            }
            for (final Post post : postList) {
                enqueuePost(
                        threadData.groupRow(),
                        threadData.folderRow(),
                        threadData.conversationThread(),
                        post);
                postsEnqueued++;
            }
        }
        // Listing time is recorded against the number of posts enqueued for this thread.
        getSessionFactory().measure(MeasureType.MG_POST_LIST_POSTS)
                .calcInteractionTime(listStart, postsEnqueued);
    }

    /**
     * Queues one enumerated post for classification (also used by the
     * thread-expand fast path), tallying the downloaded byte estimate and
     * the post-queue depth/byte high-water marks.
     */
    private void enqueuePost(final GroupRow groupRow,
                             final FolderRow folderRow,
                             final ConversationThread conversationThread,
                             final Post post) {
        // Shared by downloadPosts and the inline path of backupData, so every post reaches the
        // classifier the same way.
        final PostData postData = new PostData(groupRow, folderRow, conversationThread, post);
        // The weight is taken before the offer. weighPost counts only body content and
        // attachments, which LIGHTWEIGHT_POST_SELECT does not request, so posts listed that way
        // normally weigh little against the byte budget.
        statistics.addDownloadedBytes(weighPostData(postData));
        final long offerStart = DatetimeUtils.nowMillis();
        QueueUtils.offer(postData, postToProcessQueue);
        getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
        statistics.recordPostQueue(postToProcessQueue.size(),
                postToProcessQueue.estimatedBytesInUse());
    }

    /**
     * Stage 3: Convert posts to MessageWrapper objects and classify them.
     * <p>
     * Filters out deleted prior rows and unchanged items. Items that need full
     * content retrieval ("to fetch") are queued for Stage 4. This stage works
     * with minimal post data (no body or attachments) so processing is fast.
     */
    private void classifyPosts(List<PostData> tasks) {
        // Every post is first wrapped as a message; in incremental runs the wrappers use minimal
        // info, which is what the checksum comparison below runs on.
        List<PostWrapper> preparedPosts = convertPosts(tasks);

        if (pointRow.getType() != BackupType.INCREMENTAL) {
            // Without a prior savepoint there is nothing to compare against; the listed
            // posts already carry full data, so they go straight to persisting.
            enqueueForPersist(new FetchedBatch(
                    preparedPosts,
                    List.of(),
                    List.of(),
                    List.of(),
                    preparedPosts.stream()
                            .mapToLong(wrapper -> weighPostData(wrapper.getPostData()))
                            .sum()));
            return;
        }

        // Classify stage started: read prior savepoints and run the checksum change-detection.
        final long classifyStart = DatetimeUtils.nowMillis();
        final int postsBeforeClassify = preparedPosts.size();
        // One query fetches the prior temp-savepoint rows for every listed external id of the
        // batch.
        List<MessageRow> existRows = getSessionFactory().getDaoFactory().getMessageDao().getTempLastSavepoint(
                preparedPosts.stream()
                        .map(item -> item.getMessageWrapper().getItem().getExternalId())
                        .collect(Collectors.toList()));

        getSessionFactory().info("Found \"{}\" posts!", existRows.size());
        // Prior rows marked deleted are dropped, so a post that reappears matches no prior row and
        // is fetched as changed.
        existRows.removeIf(row -> Objects.equals(row.getStatus(), Status.DELETE));
        getSessionFactory().info("Filtered result \"{}\" posts!", existRows.size());

        // Index of prior rows by external id. When two rows share an id the first is kept, so
        // duplicates do not make toMap throw IllegalStateException.
        final Map<String, MessageRow> existRowsByExternalId = existRows.stream()
                .collect(Collectors.toMap(
                        MessageRow::getExternalId,
                        row -> row,
                        (first, second) -> first));

        // Both branches drop posts that match a prior row's checksum. The stream branch
        // also reports the prior post and its attachments through fileNotChanged. The other branch
        // only counts them as processed.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            // stream repository: unchanged posts keep their prior content
            // without being fetched
            final List<PostWrapper> noOps = preparedPosts.stream()
                    .filter(item -> RowUtils.contains(
                            existRows,
                            item.getMessageWrapper().getItem(),
                            new int[]{MessageRow.CHECKSUM}))
                    .collect(Collectors.toList());
            // Attachment rows of all unchanged posts are loaded in one query, keyed by the prior
            // row ids, before each post is retained.
            if (!noOps.isEmpty()) {
                final Map<String, List<MailAttachmentRow>> attachmentsByMessageId =
                        fetchAttachmentsByMessageId(noOps.stream()
                                .map(item -> existRowsByExternalId
                                        .get(item.getMessageWrapper().getItem().getExternalId())
                                        .getId())
                                .collect(Collectors.toList()));
                for (final PostWrapper item : noOps) {
                    final MessageRow existRow = existRowsByExternalId
                            .get(item.getMessageWrapper().getItem().getExternalId());
                    retainPriorPost(item.getMessageWrapper().getItem(),
                            existRow, attachmentsByMessageId);
                }
                // retained posts leave the downstream flow
                preparedPosts.removeAll(noOps);
            }
        } else {
            final int beforeUnchangedRemoval = preparedPosts.size();
            preparedPosts.removeIf(item -> RowUtils.contains(
                    existRows,
                    item.getMessageWrapper().getItem(),
                    new int[]{MessageRow.CHECKSUM}));
            // Unchanged posts count as processed here; e.g. 20 listed with 15 matching leaves 5
            // and adds 15.
            getSessionFactory().getDetailedMessages().getProcessedCount().addAndGet(
                    beforeUnchangedRemoval - preparedPosts.size());
        }

        getSessionFactory().info("Different checksum \"{}\" posts!", preparedPosts.size());

        List<MessageWrapper> messageWrapperList = preparedPosts.stream()
                .map(PostWrapper::getMessageWrapper)
                .collect(Collectors.toList());
        // Reports the differences between the prior rows and the remaining changed wrappers, using
        // the message checksum indexes.
        OutlookUtil.showDifference(
                getSessionFactory(),
                getSessionFactory().getDaoFactory().getMessageDao(),
                existRows,
                messageWrapperList,
                MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES,
                1);

        final List<String> changedExternalIds = preparedPosts.stream()
                .map(item -> item.getMessageWrapper().getItem().getExternalId())
                .collect(Collectors.toList());
        // Unchanged is listed minus changed, so it covers the retained posts in the stream branch
        // and the removed ones in the other. E.g. 20 listed and 5 changed gives unchanged 15 and
        // attemptedFullFetch 5.
        statistics.addUnchanged(postsBeforeClassify - changedExternalIds.size());
        statistics.addAttemptedFullFetch(changedExternalIds.size());
        getSessionFactory().measure(MeasureType.MG_POST_CLASSIFY).calcInteractionTime(
                classifyStart,
                postsBeforeClassify);

        // The batch is enqueued even when nothing changed, because its existRows still reach
        // persistPosts, which deletes those temp savepoint rows. A batch with no posts to fetch
        // weighs 0 against the fetch queue's byte budget.
        enqueueForFetch(new ClassifiedBatch(
                preparedPosts,
                existRows));
    }

    /**
     * Both enqueue helpers time the offer under MeasureType.OFFER, then record queue depth and
     * estimated bytes in use as high-water candidates.
     */
    private void enqueueForFetch(final ClassifiedBatch batch) {
        final long offerStart = DatetimeUtils.nowMillis();
        QueueUtils.offer(batch, toFetchQueue);
        getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
        statistics.recordFetchQueue(toFetchQueue.size(),
                toFetchQueue.estimatedBytesInUse());
    }

    private void enqueueForPersist(final FetchedBatch batch) {
        final long offerStart = DatetimeUtils.nowMillis();
        QueueUtils.offer(batch, toPersistQueue);
        getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
        statistics.recordPersistQueue(toPersistQueue.size(),
                toPersistQueue.estimatedBytesInUse());
    }

    private void fetchPosts(final ClassifiedBatch batch) {
        final FullFetchResult fetchResult = loadFullPostData(batch.toFetch());
        // The prior rows pass through unchanged, so the saver sets MODIFY and deletes temp rows
        // for the same posts that were classified together.
        enqueueForPersist(new FetchedBatch(
                fetchResult.found(),
                fetchResult.authoritativeNotFound(),
                fetchResult.retainedOnFailure(),
                batch.existRows(),
                fetchResult.estimatedBytes()));
    }

    private void persistPosts(FetchedBatch batch) {
        List<PostWrapper> preparedPosts = batch.found();
        // Found posts count as processed up front. Retained and authoritatively absent posts are
        // counted below, so each post of the batch is counted once.
        getSessionFactory().getDetailedMessages().getProcessedCount().addAndGet(preparedPosts.size());

        // Only incremental runs have prior rows; full runs skip status marking, retention and
        // temp-row deletion and go straight to writing.
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            final List<MessageRow> existRows = batch.existRows();
            final Map<String, MessageRow> existRowsByExternalId = existRows.stream()
                    .collect(Collectors.toMap(
                            MessageRow::getExternalId,
                            row -> row,
                            (first, second) -> first));
            preparedPosts.forEach(p -> {
                // A fetched post that had a prior row is written as a modification; a post without
                // one keeps the status MessageWrapper.wrap gave it.
                if (existRowsByExternalId.containsKey(p.getMessageWrapper().getItem().getExternalId())) {
                    p.getMessageWrapper().getItem().setStatus(Status.MODIFY);
                }
            });

            // Posts confirmed absent upstream keep their temp rows, so
            // tempRowIdsSafeToDelete excludes them.
            final List<String> skippedExternalIds = batch.authoritativeNotFound().stream()
                    .map(p -> p.getMessageWrapper().getItem().getExternalId())
                    .collect(Collectors.toList());

            // A non-authoritative full-fetch failure retains the existing row
            // instead of deleting it.
            final boolean isStream = ApplicationContextProvider.getBean(RepositoryProvider.class)
                    .isStream(getSessionFactory());
            // Attachment rows are looked up only for the stream repository and only for retained
            // posts that have a prior row; otherwise the map is empty and never read.
            final Map<String, List<MailAttachmentRow>> attachmentsByMessageId = isStream
                    ? fetchAttachmentsByMessageId(batch.retainedOnFailure().stream()
                            .map(p -> existRowsByExternalId.get(
                                    p.getMessageWrapper().getItem().getExternalId()))
                            .filter(Objects::nonNull)
                            .map(MessageRow::getId)
                            .collect(Collectors.toList()))
                    : Map.of();
            // Each retained post is logged and raised as a user warning. In the stream repository,
            // one with a prior row keeps that row's content through retainPriorPost, which also
            // counts it. Every other retained post is only counted, so the count rises by one per
            // post either way.
            for (final PostWrapper preparedPost : batch.retainedOnFailure()) {
                final MessageRow item = preparedPost.getMessageWrapper().getItem();
                getSessionFactory().warn(
                        "Post \"{}\" full fetch failed non-authoritatively; retaining prior content rather than deleting it",
                        item.getExternalId());
                getSessionFactory().addWarning(
                        NotificationService.ID.error276,
                        item.getExternalId());
                if (isStream) {
                    final MessageRow existRow = existRowsByExternalId.get(item.getExternalId());
                    if (existRow != null) {
                        retainPriorPost(item, existRow, attachmentsByMessageId);
                        continue;
                    }
                }
                getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
            }
            getSessionFactory().getDetailedMessages().getProcessedCount()
                    .addAndGet(batch.authoritativeNotFound().size());
            statistics.addAuthoritativeNotFound(batch.authoritativeNotFound().size());
            statistics.addRetainedOnFailure(batch.retainedOnFailure().size());

            // Deletes the temp rows of every prior row in the batch except those of
            // authoritatively absent posts; this covers the rows of found, retained and unchanged
            // posts alike.
            getSessionFactory().getDaoFactory().getMessageDao().deleteTempLastSavepoint(
                    tempRowIdsSafeToDelete(existRows, skippedExternalIds));
        }
        long totalSize = 0;
        final long persistStart = DatetimeUtils.nowMillis();
        for (PostWrapper preparedPost : preparedPosts) {
            // large base64 attachments are decoded to raw content
            decodeLargeAttachmentsToRawContent(preparedPost.getPostAttachment());
            // persistMessageData returns a size that is summed into totalSize for the log line and
            // the run's processed size.
            totalSize += MessageProcessHelper.persistMessageData(
                    getSessionFactory(),
                    pointRow,
                    FolderType.MAIL,
                    preparedPost.messageWrapper,
                    preparedPost.getPostAttachment());
        }
        getSessionFactory().measure(MeasureType.MG_POST_PERSIST)
                .calcInteractionTime(persistStart, preparedPosts.size());
        getSessionFactory().info("Save \"{}\" posts!", preparedPosts.size());
        // savedCount counts only found posts; authoritatively absent and retained posts never add
        // to it.
        getSessionFactory().getDetailedMessages().getSavedCount().addAndGet(preparedPosts.size());

        getSessionFactory().info("Processed posts size: \"{}\", count: \"{}\", total: \"{}\"",
                ConverterUtils.formatSize(totalSize),
                preparedPosts.size(),
                getSessionFactory().getDetailedMessages().getSavedCount().get());
        getSessionFactory().getProcessedSize().addAndGet(totalSize);
    }

    /**
     * Decoded size from which an attachment's base64 {@code contentBytes}
     * are replaced by {@code rawContent}.
     */
    private static final int LARGE_ATTACHMENT_THRESHOLD = 4 * 1024 * 1024;

    /**
     * Changes the attachments in place before persisting. Reference attachments are skipped, and
     * each non-empty base64 payload is decoded in full to measure it, even when it stays below the
     * threshold. Base64.getDecoder rejects malformed input with IllegalArgumentException.
     */
    private static void decodeLargeAttachmentsToRawContent(final List<Attachment<?>> attachments) {
        for (final Attachment<?> attachment : CommonUtils.valueOrEmpty(attachments)) {
            // Reference attachments are links, not content.
            if (Objects.equals(
                    attachment.getType(),
                    "#microsoft.graph.referenceAttachment")) {
                continue;
            }
            final String contentBytes = attachment.getContentBytes();
            if (StringUtils.isEmpty(contentBytes)) {
                continue;
            }
            // Decode time is attributed to MG_POST_PERSIST by the caller.
            final byte[] raw = Base64.getDecoder().decode(contentBytes);
            // Example: a 5,600,000-character payload decodes to 4,200,000 bytes, at least
            // 4,194,304, so it moves to rawContent and contentBytes is cleared. A
            // 4,000,000-character payload decodes to 3,000,000 bytes and stays base64.
            if (raw.length >= LARGE_ATTACHMENT_THRESHOLD) {
                attachment.setRawContent(raw);
                attachment.setContentBytes(null);
            }
        }
    }

    /**
     * Output of {@link #loadFullPostData}: the posts worth persisting,
     * plus the two unsuccessful partitions that persistPosts acts on
     * differently — {@code authoritativeNotFound} (confirmed absent
     * upstream) and {@code retainedOnFailure} (full fetch failed
     * non-authoritatively → keep the prior row) — and the byte estimate
     * of the found posts.
     */
    private record FullFetchResult(
            List<PostWrapper> found,
            List<PostWrapper> authoritativeNotFound,
            List<PostWrapper> retainedOnFailure,
            long estimatedBytes) {}

    /**
     * Stage 4: Load full per-post data for changed items.
     * <p>
     * For each post in the to-fetch list, makes an independent
     * {@code GET groups/{id}/threads/{id}/posts/{id}} request expanding the
     * {@code singleValueExtendedProperties} and attachments, then builds the
     * wrapper that the saver persists.
     */
    private FullFetchResult loadFullPostData(List<PostWrapper> toFetch) {
        // Issues one independent GET per changed post, then sorts each response into found,
        // authoritatively absent or retained on failure, so every input lands in exactly one of
        // the three lists.
        final long fetchStart = DatetimeUtils.nowMillis();
        // All holders are created first, results are read afterwards.
        List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Post>> postHolderList =
                new ArrayList<>(toFetch.size());
        List<GateCriteria> criteriaList = new ArrayList<>(toFetch.size());
        for (PostWrapper item : toFetch) {
            getSessionFactory().isAborted();

            final PostData postData = item.getPostData();
            // Each request gets a fresh request id, the group's mailbox throttle key and the
            // independent flag, with the same expansion full listings use.
            final GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/",
                                    "groups",
                                    postData.groupRow().getExternalId(),
                                    "threads",
                                    postData.conversationThread().getId(),
                                    "posts",
                                    postData.post().getId()))
                    .setParam("$expand", expandAdditionalPostInfo())
                    .setRequestId(StringUtils.uuid())
                    .setMailboxKey(keyFor(postData.groupRow()))
                    .setIndependent(true);
            // criteriaList stays index-aligned with postHolderList and toFetch, because the fetch
            // outcome is read back from the same criteria object once the result is available.
            criteriaList.add(criteria);
            postHolderList.add(getSessionFactory().getGateFactory().getPostGate().getHolder(criteria));
        }

        List<PostWrapper> result = new ArrayList<>();
        List<PostWrapper> authoritativeNotFound = new ArrayList<>();
        List<PostWrapper> retainedOnFailure = new ArrayList<>();
        long estimatedBytes = 0;
        for (int i = 0; i < toFetch.size(); i++) {
            getSessionFactory().isAborted();

            final PostWrapper item = toFetch.get(i);
            final PostData postData = item.getPostData();
            final GateCriteria criteria = criteriaList.get(i);
            final Post fullPost = postHolderList.get(i).getResult();
            // A null result alone does not tell absence from failure; the criteria's fetch outcome
            // decides between the two lists.
            if (Objects.isNull(fullPost)) {
                statistics.incrementFullFetchNull();
                // An item is only treated as deleted when the fetch outcome
                // confirms it is absent upstream; any other failure retains it.
                if (criteria.getFetchOutcome() == FetchOutcome.AUTHORITATIVE_NOT_FOUND) {
                    // keep it out of the persisted set; its prior row is left
                    // for the delete sweep
                    getSessionFactory().warn("Post \"{}\" confirmed absent upstream (404); leaving prior row for the delete sweep", postData.post().getId());
                    authoritativeNotFound.add(item);
                    continue;
                }
                // any other failure: never delete on absence this time
                getSessionFactory().warn("Post \"{}\" full fetch failed non-authoritatively (outcome: {}); retaining prior content instead of deleting it", postData.post().getId(), criteria.getFetchOutcome());
                retainedOnFailure.add(item);
                continue;
            }

            // The full post replaces the lightweight one, and the wrapper is built without minimal
            // info. The new PostWrapper carries no PostData, so the batch byte estimate is summed
            // here from the full post.
            final Message message = convertToMsGraphMessage(postData.conversationThread(), fullPost);
            final MessageWrapper messageWrapper = MessageWrapper.wrap(
                    getSessionFactory(),
                    pointRow,
                    postData.folderRow().getId(),
                    false,
                    message,
                    false);
            final PostWrapper preparedPost = new PostWrapper();
            preparedPost.setMessageWrapper(messageWrapper);
            preparedPost.setPostAttachment(fullPost.getAttachments());
            result.add(preparedPost);
            estimatedBytes += weighPost(fullPost);
        }
        getSessionFactory().measure(MeasureType.MG_POST_FETCH_FULL)
                .calcInteractionTime(fetchStart, toFetch.size());
        // The three lists together hold every input post; e.g. 10 to fetch with 7 returned, 1
        // confirmed absent and 2 failed gives lists of 7, 1 and 2.
        return new FullFetchResult(
                result, authoritativeNotFound, retainedOnFailure, estimatedBytes);
    }

    /**
     * Ids of the prior temp rows that may be deleted: all except those of
     * posts confirmed absent upstream.
     */
    private static List<String> tempRowIdsSafeToDelete(List<MessageRow> existRows,
                                                        Collection<String> skippedExternalIds) {
        // Example: prior rows r1 for external id a and r2 for b, with b skipped, return [r1].
        // contains on the skipped list scans it linearly for each row.
        return existRows.stream()
                .filter(row -> !skippedExternalIds.contains(row.getExternalId()))
                .map(MessageRow::getId)
                .collect(Collectors.toList());
    }

    private static String expandAdditionalPostInfo() {
        List<String> fieldNames = List.of(
                OutlookUtil.pidTag(3592L)
        );

        // Builds an $expand value of the form singleValueExtendedProperties($filter=(Id eq
        // '<name>')),attachments. Several names would be joined by " or "; the single name here
        // comes from OutlookUtil.pidTag.
        return String.format("%s($filter=%s),attachments",
                "singleValueExtendedProperties",
                fieldNames
                        .stream()
                        .map(name -> String.format("(Id eq '%s')", name))
                        .collect(Collectors.joining(" or ")));
    }

    /**
     * Mutable holder passed between stages: the message wrapper to compare or persist, the
     * attachments to store with it, and the PostData it came from, which only convertPosts sets.
     */
    static class PostWrapper {
        private MessageWrapper messageWrapper;
        private List<Attachment<?>> postAttachment;
        private PostData postData;

        public MessageWrapper getMessageWrapper() {
            return messageWrapper;
        }

        public void setMessageWrapper(MessageWrapper messageWrapper) {
            this.messageWrapper = messageWrapper;
        }

        public List<Attachment<?>> getPostAttachment() {
            return postAttachment;
        }

        public void setPostAttachment(List<Attachment<?>> postAttachment) {
            this.postAttachment = postAttachment;
        }

        public PostData getPostData() {
            return postData;
        }

        public void setPostData(PostData postData) {
            this.postData = postData;
        }
    }

    private List<PostWrapper> convertPosts(List<PostData> tasks) {
        // Incremental runs wrap posts with minimal info, matching the lightweight fields they were
        // listed with; full runs wrap the complete listed post.
        boolean minimalInfo = pointRow.getType() == BackupType.INCREMENTAL;
        List<PostWrapper> result = new ArrayList<>();

        for (PostData postData : tasks) {
            getSessionFactory().isAborted();

            final Message message = convertToMsGraphMessage(postData.conversationThread(), postData.post());
            final PostWrapper item = new PostWrapper();
            final MessageWrapper messageWrapper = MessageWrapper.wrap(
                    getSessionFactory(),
                    pointRow,
                    postData.folderRow().getId(),
                    minimalInfo,
                    message,
                    false);
            item.setMessageWrapper(messageWrapper);
            // Attachments come from the listed post; for changed posts in incremental runs,
            // loadFullPostData builds a new wrapper with the fully fetched attachments.
            item.setPostAttachment(postData.post().getAttachments());
            item.setPostData(postData);
            result.add(item);
        }
        return result;
    }

    /**
     * Use {@link Post} to populate a {@link Message}.
     */
    private Message convertToMsGraphMessage(
            ConversationThread conversationThread,
            Post post) {
        // Maps a group post onto a mail message so the mail persistence code can store it; the
        // thread supplies the subject and, for the last post, the recipient lists.
        final Message result = new Message();

        result.setId(post.getId());
        result.setSubject(conversationThread.getTopic());
        result.setConversationId(post.getConversationId());
        result.setChangeKey(post.getChangeKey());
        result.setCreatedDateTime(post.getCreatedDateTime());
        result.setLastModifiedDateTime(post.getLastModifiedDateTime());
        result.setReceivedDateTime(post.getReceivedDateTime());
        // sentDateTime is set from the post's creation time.
        result.setSentDateTime(post.getCreatedDateTime());
        result.setHasAttachments(post.getHasAttachments());
        result.setImportance(post.getImportance());
        result.setCategories(post.getCategories());
        result.setBody(post.getBody());
        result.setSender(post.getSender());
        result.setFrom(post.getFrom());

        // A post is the thread's last when its received time equals the thread's last delivery
        // time. E.g. with posts received at t1 and t2 and the thread last delivered at t2, only
        // the second gets the thread recipients; posts sharing that time would all qualify.
        boolean isLastPost = Objects.equals(post.getReceivedDateTime(), conversationThread.getLastDeliveredDateTime());
        // Only the last post in the thread gets the thread-level recipient lists;
        // the sender is excluded from the recipients.
        result.setToRecipients(excludeSender(
                isLastPost ? CommonUtils.valueOrDefault(conversationThread.getToRecipients(), post::getNewParticipants) : post.getNewParticipants(),
                post));
        // Non-last posts get no Cc list at all, and their To list is the post's new participants
        // minus the sender.
        result.setCcRecipients(isLastPost ? excludeSender(conversationThread.getCcRecipients(), post) : null);
        result.setSingleValueExtendedProperties(post.getSingleValueExtendedProperties());

        return result;
    }

    /**
     * Drops the post sender from a recipient list, keyed on email address.
     */
    private static List<Contact> excludeSender(final List<Contact> recipients,
                                               final Post post) {
        // Null or empty lists are returned as given, so a null stays null rather than becoming
        // empty.
        if (CommonUtils.valueOrEmpty(recipients).isEmpty()) {
            return recipients;
        }
        // The sender address comes from the from field, with sender as the default; without an
        // address nothing is removed.
        final String senderAddress = contactEmailAddress(
                CommonUtils.valueOrDefault(post.getFrom(), post::getSender));
        if (senderAddress == null) {
            return recipients;
        }
        // Comparison ignores letter case, so a recipient whose address differs from the sender's
        // only in case is removed; recipients without an address are kept.
        return recipients.stream()
                .filter(recipient -> !senderAddress.equalsIgnoreCase(
                        contactEmailAddress(recipient)))
                .collect(Collectors.toList());
    }

    /**
     * A missing contact or missing email address yields null.
     */
    private static String contactEmailAddress(final Contact contact) {
        return contact != null && contact.getEmailAddress() != null
                ? contact.getEmailAddress().getAddress() : null;
    }

    /**
     * Unit of the thread queue: one thread still needing its posts listed, with its group and the
     * shared folder row.
     */
    private record ThreadData(
            GroupRow groupRow,
            FolderRow folderRow,
            ConversationThread conversationThread) {
    }

    /**
     * Unit of the post queue: one listed post with its thread context; the post holds lightweight
     * or full fields depending on the run type.
     */
    private record PostData(
            GroupRow groupRow,
            FolderRow folderRow,
            ConversationThread conversationThread,
            Post post) {
    }

    /**
     * Unit of the fetch queue: the changed posts to fetch plus all non-deleted prior rows found
     * for the batch they were classified in.
     */
    private record ClassifiedBatch(
            List<PostWrapper> toFetch,
            List<MessageRow> existRows) {
    }

    /**
     * Unit of the persist queue. estimatedBytes is its weight against the byte budget and is
     * computed by whoever builds it, because wrappers made after a full fetch carry no PostData.
     */
    private record FetchedBatch(
            List<PostWrapper> found,
            List<PostWrapper> authoritativeNotFound,
            List<PostWrapper> retainedOnFailure,
            List<MessageRow> existRows,
            long estimatedBytes) {
    }

    /**
     * Estimated size of a post: body length plus each attachment's base64
     * content length, or its size when no content is present.
     */
    private static long weighPostData(final PostData data) {
        return data.post() == null ? 0L : weighPost(data.post());
    }

    /**
     * Counts characters, not decoded bytes: body content length plus each attachment's base64
     * length, or its declared size when contentBytes is absent. E.g. a 1,000-character body, one
     * 4,000-character attachment and one contentless attachment of size 2,500 weigh 7,500.
     */
    private static long weighPost(final Post post) {
        long bytes = 0L;
        if (post.getBody() != null && post.getBody().getContent() != null) {
            bytes += post.getBody().getContent().length();
        }
        for (final Attachment<?> attachment : CommonUtils.valueOrEmpty(post.getAttachments())) {
            bytes += attachment.getContentBytes() != null
                    ? attachment.getContentBytes().length()
                    : CommonUtils.valueOrDefault(attachment.getSize(), 0L);
        }
        return bytes;
    }

    /**
     * Counters and per-stage queue high-water marks behind the end-of-run
     * throughput/memory line. All marks are monotone maxima and safe to
     * update concurrently.
     */
    private static final class PostBackupStatistics {
        /**
         * Totals added by the stages, each read once by generateStatisticInfo.
         */
        private final AtomicLong downloadedBytes = new AtomicLong(0L);
        private final AtomicLong unchangedCount = new AtomicLong(0L);
        private final AtomicLong attemptedFullFetchCount = new AtomicLong(0L);
        private final AtomicLong fullFetchNullCount = new AtomicLong(0L);
        private final AtomicLong authoritativeNotFoundCount = new AtomicLong(0L);
        private final AtomicLong retainedOnFailureCount = new AtomicLong(0L);
        private final AtomicLong inlineExpandedPostsCount = new AtomicLong(0L);
        private final AtomicLong expandedThreadsFallbackCount = new AtomicLong(0L);
        /**
         * Largest queue depth and bytes in use seen right after an offer; values between offers
         * are not sampled.
         */
        private final AtomicInteger threadQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger postQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicLong postQueueByteHighWaterMark = new AtomicLong(0L);
        private final AtomicInteger fetchQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicLong fetchQueueByteHighWaterMark = new AtomicLong(0L);
        private final AtomicInteger persistQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicLong persistQueueByteHighWaterMark = new AtomicLong(0L);

        /**
         * updateAndGet with Math.max retries until the larger value is stored, so concurrent
         * recorders never lower a mark.
         */
        void recordThreadQueue(final int size) {
            threadQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordPostQueue(final int size, final long bytes) {
            postQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
            postQueueByteHighWaterMark.updateAndGet(prev -> Math.max(prev, bytes));
        }

        void recordFetchQueue(final int size, final long bytes) {
            fetchQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
            fetchQueueByteHighWaterMark.updateAndGet(prev -> Math.max(prev, bytes));
        }

        void recordPersistQueue(final int size, final long bytes) {
            persistQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
            persistQueueByteHighWaterMark.updateAndGet(prev -> Math.max(prev, bytes));
        }

        void addDownloadedBytes(final long bytes) {
            downloadedBytes.addAndGet(bytes);
        }

        void addUnchanged(final long count) {
            unchangedCount.addAndGet(count);
        }

        void addAttemptedFullFetch(final long count) {
            attemptedFullFetchCount.addAndGet(count);
        }

        void incrementFullFetchNull() {
            fullFetchNullCount.incrementAndGet();
        }

        void addAuthoritativeNotFound(final long count) {
            authoritativeNotFoundCount.addAndGet(count);
        }

        void addRetainedOnFailure(final long count) {
            retainedOnFailureCount.addAndGet(count);
        }

        void addInlineExpandedPosts(final long count) {
            inlineExpandedPostsCount.addAndGet(count);
        }

        void addExpandedThreadsFallback(final long count) {
            expandedThreadsFallbackCount.addAndGet(count);
        }

        String generateStatisticInfo(final Object pointId,
                                     final long elapsedMillis,
                                     final long postsSaved,
                                     final long repositoryBytes,
                                     final long heapDeltaBytes,
                                     final long gcTimeDeltaMillis) {
            // Rates use elapsed seconds; e.g. 1,200 posts saved over 60,000 ms gives postsPerSec
            // 20.00, and 600 MiB downloaded gives downloadedMiBPerSec 10.00.
            final double seconds = elapsedMillis / 1000.0;
            return String.format("MG-POST-BACKUP-METRICS: pointId=\"%s\" elapsedMs=%d"
                            + " postsSaved=%d postsPerSec=%.2f downloaded=%s downloadedMiBPerSec=%.2f"
                            + " repository=%s repositoryMiBPerSec=%.2f unchanged=%d"
                            + " attemptedFullFetch=%d fullFetchNull=%d authoritativeNotFound=%d"
                            + " retainedOnFailure=%d inlineExpandedPosts=%d expandedThreadsFallback=%d"
                            + " threadQueueHighWaterMark=%d postQueueHighWaterMark=%d postQueueByteHighWaterMark=%s"
                            + " fetchQueueHighWaterMark=%d fetchQueueByteHighWaterMark=%s"
                            + " persistQueueHighWaterMark=%d persistQueueByteHighWaterMark=%s"
                            + " heapUsedDelta=%s gcTimeDeltaMs=%d",
                    pointId,
                    elapsedMillis,
                    postsSaved,
                    postsSaved / seconds,
                    ConverterUtils.formatSize(downloadedBytes.get()),
                    downloadedBytes.get() / (1024.0 * 1024.0) / seconds,
                    ConverterUtils.formatSize(repositoryBytes),
                    repositoryBytes / (1024.0 * 1024.0) / seconds,
                    unchangedCount.get(),
                    attemptedFullFetchCount.get(),
                    fullFetchNullCount.get(),
                    authoritativeNotFoundCount.get(),
                    retainedOnFailureCount.get(),
                    inlineExpandedPostsCount.get(),
                    expandedThreadsFallbackCount.get(),
                    threadQueueHighWaterMark.get(),
                    postQueueHighWaterMark.get(),
                    ConverterUtils.formatSize(postQueueByteHighWaterMark.get()),
                    fetchQueueHighWaterMark.get(),
                    ConverterUtils.formatSize(fetchQueueByteHighWaterMark.get()),
                    persistQueueHighWaterMark.get(),
                    ConverterUtils.formatSize(persistQueueByteHighWaterMark.get()),
                    ConverterUtils.formatSize(heapDeltaBytes),
                    gcTimeDeltaMillis);
        }
    }

}
