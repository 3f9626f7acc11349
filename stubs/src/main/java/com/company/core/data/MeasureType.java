// Stand-in for the host's timing categories: what a session measures the time of.
package com.company.core.data;

public enum MeasureType {
    OFFER, MG_POST_LIST_THREADS, MG_POST_LIST_POSTS, MG_POST_CLASSIFY, MG_POST_PERSIST, MG_POST_FETCH_FULL
}
