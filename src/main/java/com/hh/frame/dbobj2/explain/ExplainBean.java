package com.hh.frame.dbobj2.explain;

/**
 * 执行计划: the plan text and its cost, as ExplainUtil reads them. cost is 0 until set.
 */
public class ExplainBean
{
    private String text;
    
    private long cost;
    
    public String getText()
    {
        return text;
    }
    
    public void setText(String text)
    {
        this.text = text;
    }
    
    public long getCost()
    {
        return cost;
    }
    
    public void setCost(long cost)
    {
        this.cost = cost;
    }
    
    @Override
    public String toString()
    {
        return "ExplainBean [cost=" + cost + ", text=" + text + "]";
    }
}
