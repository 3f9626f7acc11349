/*
 * Declares the gate for group posts and its relative path segment.
 */
package com.company.office365.groups.gate;

import com.company.office365.groups.gate.model.Post;
import com.company.office365.outlook.gate.Office365Gate;

public interface PostGate extends Office365Gate<Post> {
    String POST_PATH = "posts";
}
