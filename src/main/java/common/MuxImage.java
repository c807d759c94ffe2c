package common;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class MuxImage {

  // an image from the class path; empty when missing
  public Icon loadResources(String name) {
    URL url = getClass().getClassLoader().getResource(name);
    if (url == null) return new ImageIcon();
    return new ImageIcon(url);
  }
}
