// Stand-in for the OneDrive module's Graph drive item model: a folder or a file with its content.
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;

import java.util.Map;

public class DriveItem extends BaseResponse {

    private static final long serialVersionUID = 1L;

    private String name;
    // Set on folders only; a file has {"mimeType": ...}.
    private Map<String, Object> folder;
    private Map<String, Object> file;
    private Long size;
    private String contentBytes;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Map<String, Object> getFolder() { return folder; }
    public void setFolder(Map<String, Object> folder) { this.folder = folder; }
    public Map<String, Object> getFile() { return file; }
    public void setFile(Map<String, Object> file) { this.file = file; }
    public Long getSize() { return size; }
    public void setSize(Long size) { this.size = size; }
    public String getContentBytes() { return contentBytes; }
    public void setContentBytes(String contentBytes) { this.contentBytes = contentBytes; }
}
