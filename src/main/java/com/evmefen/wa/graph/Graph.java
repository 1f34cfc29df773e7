/*
 * Holds a directed graph as vertex entries keyed by string, each with its successor list, and runs
 * depth-first traversals over it: postorder vertices, tree edges, and strongly connected
 * components by Tarjan's method. Each traversal first resets the dfi, q and stacked fields on
 * every Gv, so those fields are shared scratch state that the next run overwrites. createDotGraph
 * writes the same structure as Graphviz DOT text.
 */
package com.evmefen.wa.graph;

import java.util.HashMap;

public class Graph {
  public Ll adjs = new Ll();
  /**
   * Keeps keys unique; adjs holds entries in first-insertion order, which is the order traversals
   * start from.
   */
  public HashMap objToGal = new HashMap();

  /**
   * Get-or-create: an existing key returns its entry and ignores obj.
   */
  public Gal add(String key, Object obj) {
    Gal gal = (Gal)objToGal.get(key);
    if (gal == null) {
      objToGal.put(key, gal = new Gal(obj));
      adjs.add(new Ln(gal));
    }
    return gal;
  }

  /**
   * Returns vertices in postorder, with preorder dfi numbers from 1, and covers unreachable parts
   * by starting a new tree at each unvisited vertex; returns null only if adjs is null.
   */
  public Ll dfs() {
    if (adjs != null) {
      // Zero marks a vertex as unvisited.
      for (Ln n = adjs.first; n != null; n = n.next) {
        ((Gal)n.obj).vertex.dfi = 0;
      }
      Ll forest = new Ll();
      int dfi = 1;
      for (Ln n = adjs.first; n != null; n = n.next) {
        Gal gal = (Gal)n.obj;
        if (gal.vertex.dfi == 0)
          dfi = dfs(gal, dfi, forest);
      }
      return forest;
    }
    return null;
  }

  protected int dfs(Gal gal, int dfi, Ll forest) {
    gal.vertex.dfi = dfi;
    ++dfi;
    if (gal.adj != null) {
      for (Ln n = gal.adj.first; n != null; n = n.next) {
        Gal vgal = (Gal)n.obj;
        if (vgal.vertex.dfi == 0)
          dfi = dfs(vgal, dfi, forest);
      }
    }
    forest.add(new Ln(gal.vertex));
    return dfi;
  }

  /**
   * Returns tree edges in discovery order.
   */
  public Ll dfsEdge() {
    if (adjs != null) {
      for (Ln n = adjs.first; n != null; n = n.next) {
        ((Gal)n.obj).vertex.dfi = 0;
      }
      Ll forest = new Ll();
      int dfi = 1;
      for (Ln n = adjs.first; n != null; n = n.next) {
        Gal gal = (Gal)n.obj;
        if (gal.vertex.dfi == 0)
          dfi = dfsEdge(gal, dfi, forest);
      }
      return forest;
    }
    return null;
  }

  protected int dfsEdge(Gal gal, int dfi, Ll forest) {
    gal.vertex.dfi = dfi;
    ++dfi;
    if (gal.adj != null) {
      for (Ln n = gal.adj.first; n != null; n = n.next) {
        Gal vgal = (Gal)n.obj;
        if (vgal.vertex.dfi == 0) {
          // The edge is recorded before recursing, so each edge's from vertex is a root or the
          // target of an earlier edge; addEdge in main relies on this.
          forest.add(new Ln(new Ge(gal.vertex, vgal.vertex)));
          dfi = dfsEdge(vgal, dfi, forest);
        }
      }
    }
    return dfi;
  }
  static class Stackn {
    Gv v;
    Stackn next;

    Stackn(Stackn next, Gv v) {
      this.next = next;
      this.v = v;
    } 
  }

  static class Stack {
    Stackn top;
  }


  /**
   * Returns one list of Gv per component; a component is emitted only after every component
   * reachable from it.
   */
  public Ll dfsSCC() {
    if (adjs != null) {
      for (Ln n = adjs.first; n != null; n = n.next) {
        Gal gal = (Gal)n.obj;
        gal.vertex.dfi = 0;
        gal.vertex.stacked = false;
      }
      Ll components = new Ll();
      Stack stack = new Stack();
      int dfi = 1;
      for (Ln n = adjs.first; n != null; n = n.next) {
        Gal gal = (Gal)n.obj;
        if (gal.vertex.dfi == 0)
          dfi = dfsSSC(gal, dfi, stack, components);
      }
      return components;
    }
    return null;
  }

  /**
   * q is the low-link: the smallest dfi reachable from gal's subtree through one edge to a vertex
   * still stacked. In main, F reaches A (dfi 1), so F, E, D and B get q 1 and stay stacked.
   */
  protected int dfsSSC(Gal gal, int dfi, Stack stack, Ll components) {
    gal.vertex.dfi = dfi;
    gal.vertex.q = dfi;
    ++dfi;
    stack.top = new Stackn(stack.top, 
                           gal.vertex);
    gal.vertex.stacked = true;
    if (gal.adj != null) {
      for (Ln n = gal.adj.first; n != null; n = n.next) {
        Gal vgal = (Gal)n.obj;
        if (vgal.vertex.dfi == 0) {
          dfi = dfsSSC(vgal, dfi, stack, components);
          if (gal.vertex.q > vgal.vertex.q) 
            gal.vertex.q = vgal.vertex.q;
        } else if (gal.vertex.q > vgal.vertex.q && vgal.vertex.stacked) {
          if (gal.vertex.q > vgal.vertex.dfi)
            gal.vertex.q = vgal.vertex.dfi;
        }
      }
    }
    // stacked and component extraction
    if (gal.vertex.q == gal.vertex.dfi) {
      // gal roots a component, so pop down to gal inclusive. In main this yields L, G, H and C
      // singly, then F, E, D, B, A together.
      Ll c = new Ll();
      while (stack.top.v != gal.vertex) {
          c.add(new Ln(stack.top.v));
          stack.top.v.stacked = false;
          stack.top = stack.top.next;
      }
      c.add(new Ln(stack.top.v));
      stack.top.v.stacked = false;
      stack.top = stack.top.next;
      components.add(new Ln(c));
    }
    return dfi;
  }

  /**
   * Prints in preorder, two spaces deeper per level; tn.obj must be a Gv.
   */
  public static void visitTreeNode(TreeNode tn, int indent, StringBuffer sb) {
    for (int j = 0; j < indent; ++j)
      sb.append(' ');
    sb.append(((Gv)tn.obj).obj);
    sb.append('\n');
    indent += 2;
    for (TreeNode c = tn.first; c != null; c = c.next) {
      visitTreeNode(c, indent, sb);
    }
  }

  /**
   * Throws if to is already present, or if from is new while a root exists, so edges must arrive
   * parent-first.
   */
  static TreeNode addEdge(Tree tree, Object from, Object to, HashMap objToNode) throws Exception {
    TreeNode tn1 = (TreeNode)objToNode.get(from);
    TreeNode tn2 = (TreeNode)objToNode.get(to);
    if (tn2 != null) 
      throw new Exception("no cycle permitted in a tree");
    if (tn1 == null) {
      if (tree.root == null)
    	tree.root = tn1 = new TreeNode(from);
      else
    	  throw new Exception("root already present in the tree");
      objToNode.put(from, tree.root);
    }
    tn2 = new TreeNode(to);
    objToNode.put(to, tn2);
    return tn1.addChild(tn2);
  }
  


  /**
   * Edges: A->B, A->C, B->D, C->G, C->H, G->L, D->E, E->F, F->A.
   */
  public static void main(String[] args) {
    Graph graph = new Graph();
    
    Gal gal = graph.add("A", "A");
    gal.add(graph.add("B", "B"));
    gal.add(graph.add("C", "C"));
    gal = graph.add("B", "B");
    gal.add(graph.add("D", "D"));
    gal = graph.add("C", "C");
    gal.add(graph.add("G", "G"));
    gal.add(graph.add("H", "H"));
    gal = graph.add("G", "G");
    gal.add(graph.add("L", "L"));
    gal = graph.add("D", "D");
    gal.add(graph.add("E", "E"));
    gal = graph.add("E", "E");
    gal.add(graph.add("F", "F"));
    gal = graph.add("F", "F");
    gal.add(graph.add("A", "A"));

    StringBuffer sb = new StringBuffer();

    Ll sccs = graph.dfsSCC();
    sb.setLength(0);
    sb.append("\nstrongly connected components:\n");
    if (sccs != null)
      for (Ln scc = sccs.first; scc != null; scc = scc.next) {
        sb.append("\nstrongly connected component:\n  ");
        for (Ln n = ((Ll)scc.obj).first; n != null; n = n.next) {
          sb.append(((Gv)n.obj).obj);
          sb.append(", ");
        }
      }  
    System.out.println(sb);

    sb.setLength(0);
    // Expected: A->B, B->D, D->E, E->F, A->C, C->G, G->L, C->H, with dfi A1 B2 D3 E4 F5 C6 G7 L8
    // H9.
    Ll forest = graph.dfsEdge();
    HashMap objToNode = new HashMap();
    Tree tree = new Tree();
    try {
      for (Ln n = forest.first; n != null; n = n.next) {
    	Ge e = (Ge)n.obj;
        System.out.println(e.from.obj + " dfi: " + e.from.dfi + " ===> " + e.to.obj + " dfi: " + e.to.dfi);
        addEdge(tree, e.from, e.to, objToNode);
      }
      visitTreeNode(tree.root, 4, sb);
      System.out.println(sb);
    } catch (Exception ex) {
      System.out.println(ex);
    }
    
    sb.setLength(0);
    forest = graph.dfs();
    // Postorder: F, E, D, B, L, G, H, C, A.
    for (Ln n = forest.first; n != null; n = n.next) {
      Gv v = (Gv)n.obj;
      System.out.println(v.obj + " dfi: " + v.dfi);
    }
    System.out.println(sb);
  }
  
  
  /**
   * Any exception, such as one from labelExtractor, yields an empty string.
   */
  public String createDotGraph(LabelExtractor labelExtractor) {
    try {
      StringBuilder dot = new StringBuilder();
      dot.append("digraph links {\n");
      if (adjs != null) {
        for (Ln n = adjs.first; n != null; n = n.next) {
          Gal gal = (Gal)n.obj;
          dumpGal(gal, dot, labelExtractor);
        }
      }
      dot.append("}\n");
      return dot.toString();
    } catch (Exception ex) {
      return ""; 
    }
  }
  
  /**
   * The node line keeps vertices without edges in the output.
   */
  private static void dumpGal(Gal gal, StringBuilder dot, LabelExtractor labelExtractor) {
    String label = labelExtractor.extractLabel(gal.vertex.obj);
    dot.append('\"');
    dot.append(label);
    dot.append('\"');
    dot.append(";\n");
    if (gal.adj != null) {
      for (Ln n = gal.adj.first; n != null; n = n.next) {    
        dot.append('\"');
        dot.append(label);
        dot.append('\"');
        dot.append(" -> ");
        dot.append('\"');
        dot.append(labelExtractor.extractLabel(((Gal)n.obj).vertex.obj));
        dot.append('\"');
        dot.append(';');
        dot.append('\n');
      }
    }
  }
}
