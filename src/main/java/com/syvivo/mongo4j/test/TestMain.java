/*
 * Exercises a mongo4j object mapper by hand. Small nested model classes are turned into DBObject
 * documents by ObjectConverter and back into objects by DBObjectConverter: Pen inside Case, Tijolo
 * inside Parede, and local classes full of primitives and collections. The same objects are
 * stored, queried, updated and deleted through a GenericDAO built with a name. Queries are
 * described in one of two ways: by example, with QueryExample taking a model instance plus
 * per-field operators, or fluently with QueryBuilder. The largest scenario, test9, runs one Case
 * through conversion, save, several finds, an update and a cascading delete, timing each step with
 * SimpleDate and DateDiff, so later steps depend on data left by earlier ones.
 */
package com.syvivo.mongo4j.test;

import com.syvivo.date.DateDiff;
import com.syvivo.date.SimpleDate;
import com.syvivo.mongo4j.GenericDAO;
import com.syvivo.mongo4j.QueryBuilder;
import com.syvivo.mongo4j.QueryExample;
import com.syvivo.mongo4j.annotation.Embedded;
import com.syvivo.mongo4j.annotation.Hidden;
import com.syvivo.mongo4j.annotation.Transient;
import com.syvivo.mongo4j.converter.DBObjectConverter;
import com.syvivo.mongo4j.converter.ObjectConverter;
import com.syvivo.mongo4j.util.Utils;
import com.syvivo.rfl.Reflector;
import com.mongodb.DBObject;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Holder of static model classes and static test methods; it keeps no instance state, and each
 * test builds its own objects, converters and DAO.
 */
public class TestMain
    {
        static class Passwd implements Serializable
            {
                String pass;

                Passwd() {}

                Passwd( String p )
                    {
                        this.pass = p;
                    }

                @Override
                public String toString()
                    {
                        return "[Passwd: " + this.pass + "]";
                    }
            }

        static class Pen
            {
                double fine;
                Color  color;

                @Embedded
                Class  cls;

                @Transient
                Class  c2;

                @Hidden
                Passwd pass;

                /**
                 * Leaves fine at 0.0 and every reference null; test8 uses such a Pen as the
                 * example for listing all pens.
                 */
                Pen() {}

                /**
                 * Sets only fine and color; cls, c2 and pass stay null unless the setters below
                 * are called, so query examples built this way carry nothing in the annotated
                 * fields.
                 */
                Pen( double f, Color c )
                    {
                        this.fine = f;
                        this.color = c;
                    }

                void setClass( Class c )
                    {
                        this.cls = c;
                    }

                void setClass2( Class c )
                    {
                        this.c2 = c;
                    }

                /**
                 * Wraps the raw string in a new Passwd on each call, replacing any earlier one.
                 */
                void setPasswd( String pass )
                    {
                        this.pass = new Passwd( pass );
                    }

                @Override
                public String toString()
                    {
                        return "[Pen: color = " + this.color + ", fine = " + this.fine + "]";
                    }
            }

        /**
         * Container of Pens with a capacity fixed by the constructor and enforced only by addPen.
         * After the no-arg constructor pens is null, and addPen, removeLast and clear dereference
         * it, so they need a Case built with the int constructor; no-arg instances serve as query
         * examples.
         */
        static class Case
            {
                int       capacity;
                List< Pen > pens;

                public Case() {}

                /**
                 * Non-positive capacities are raised to 1, so Case(0) and Case(-5) both hold
                 * exactly one Pen; the list is presized to the capacity.
                 */
                public Case( int cap )
                    {
                        if ( cap <= 0 )
                            {
                                cap = 1;
                            }

                        this.capacity = cap;
                        this.pens = new ArrayList<>( cap );
                    }

                public boolean addPen( final Pen p )
                    {
                        // Capacity is checked before the null test, so on a full case the result
                        // is false whether or not p is null; with capacity 3 the fourth call
                        // returns false and the list stays at size 3.
                        if ( this.pens.size() >= this.capacity )
                            {
                                return false;
                            }

                        // Null pens are refused rather than stored, so pens added through this
                        // method are never null.
                        if ( p == null )
                            {
                                return false;
                            }

                        this.pens.add( p );

                        return true;
                    }

                /**
                 * Removes from the tail, giving last-in-first-out order with addPen; an empty list
                 * yields null rather than an exception.
                 */
                public Pen removeLast()
                    {
                        if ( this.pens.isEmpty() )
                            {
                                return null;
                            }

                        return this.pens.remove( this.pens.size() - 1 );
                    }

                public void clear()
                    {
                        this.pens.clear();
                    }

                @Override
                public String toString()
                    {
                        // Falls back to the text pens == null for instances made by the no-arg
                        // constructor.
                        return "[Case: capacity = " + this.capacity + "]\n"
                                + ( ( this.pens != null ) ? Arrays.toString( this.pens.toArray() ) : "pens == null" );
                    }
            }

        /**
         * Only test9 runs; the other tests are reached by changing this call.
         */
        public static void main(String[] args)
            {
                test9();
            }

        /**
         * Saves one Pen with all three annotated fields set, then reads back the stored pens and
         * prints cls, c2 and pass of each, so the effect of each annotation on persistence can be
         * seen. The converted document is printed before the save.
         */
        public static void test10()
            {
                Pen p = new Pen( 1.5, Color.CYAN );
                p.setClass( Double.class );
                p.setClass2( Boolean.class );
                p.setPasswd( "my_password" );

                ObjectConverter oc = new ObjectConverter();
                System.out.println( oc.convert( p ) );

                // Uses the name pens, distinct from the name case that test8 and test9 pass.
                GenericDAO dao = new GenericDAO( "pens" );
                dao.save( p );

                // byClass( Pen.class ) is the whole query here, with no field conditions.
                List< Pen > l = dao.find( new QueryBuilder().byClass( Pen.class ) );
                for ( Pen pn : l )
                    {
                        System.out.println( "* " + pn );
                        System.out.println( "  - " + pn.cls );
                        System.out.println( "  - " + pn.c2 );
                        System.out.println( "  - " + pn.pass );
                    }
            }

        /**
         * Runs one end-to-end scenario on a Case holding three Pens: 0.5 BLACK, 0.4 BLUE and 1.0
         * RED. It converts the Case both ways, creates the DAO, saves, runs two example queries on
         * Case and several Pen queries, then an update, a cascading delete and a final listing.
         * Each step is bracketed by two SimpleDate readings and reports start, end and their
         * DateDiff. All steps share one dao and run strictly in order, since the queries rely on
         * the saved Case and later ones on the update and delete before them.
         */
        public static void test9()
            {
                Case cs = new Case( 3 );
                Pen p1 = null, p2 = null, p3 = null;

                {
                    p1 = new Pen( 0.5, Color.BLACK );
                    p1.setClass( Double.class );
                    p1.setClass2( Boolean.class );
                    p1.setPasswd( "my_password" );

                    p2 = new Pen( 0.4, Color.BLUE );
                    p2.setClass( Double.class );
                    p2.setClass2( Boolean.class );
                    p2.setPasswd( "my_password" );

                    p3 = new Pen( 1.0, Color.RED );
                    p3.setClass( Double.class );
                    p3.setClass2( Boolean.class );
                    p3.setPasswd( "my_password" );

                    // The case was built with capacity 3, so all three adds succeed; a fourth
                    // would return false.
                    cs.addPen( p1 ); cs.addPen( p2 ); cs.addPen( p3 );
                }

                System.out.println( "Executando teste de conversão para um (01) objeto <Case> com três (03) objetos <Pen> aninhados:" );
                System.out.println();



                System.out.println( "- Convertendo em Documento:" );
                // Timing pattern repeated for every step: read the clock, run exactly one
                // operation, read it again; printing happens after end is taken, so output time is
                // not measured.
                SimpleDate start = new SimpleDate();

                // The Case with its nested pens becomes a DBObject; d is reused next for the
                // reverse direction.
                DBObject d = new ObjectConverter().convert( cs );

                SimpleDate end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );
                System.out.println();



                System.out.println( "- Convertendo em Objeto:" );
                start = new SimpleDate();

                // Reverse conversion of d; o is overwritten later by findOne, so this result is
                // only timed, not printed.
                Object o = new DBObjectConverter().convert( d );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );
                System.out.println();
                System.out.println( "/*************************************************/" );
                System.out.println();



                System.out.println( "Executando teste de obtenção de conexão autenticada no banco de dados:" );
                System.out.println();

                start = new SimpleDate();

                // Construction of the DAO is timed on its own, under the heading about obtaining
                // an authenticated connection; this one dao serves every later step and is
                // released at the end by closeResources.
                GenericDAO dao = new GenericDAO( "case" );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );
                System.out.println();
                System.out.println();
                System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando teste de inclusão no banco de dados com um (01) <Case> e três (03) <Pen> aninhados:" );
                System.out.println();

                start = new SimpleDate();

                // The save must come before all the finds below, which otherwise have nothing of
                // this run to return; its boolean result is printed as saveOk.
                boolean saveOk = dao.save( cs );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );
                System.out.println("saveOk: " + saveOk);
                System.out.println();
            	System.out.println();
            	System.out.println( "/*************************************************/" );
                System.out.println();
                System.out.println( "Executando teste de pesquisa múltipla no banco de dados com um objeto <Case> exemplo:" );
                System.out.println();

                // The example is a no-arg Case, with capacity 0 and pens null, so it carries no
                // field values of its own.
                QueryExample q =  new QueryExample();
                q.setExample( new Case() );

                start = new SimpleDate();

                List< Case > l = dao.find( q );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );

                // Null and empty results are reported the same way, so the loop runs only when
                // something matched.
                if ( l == null || l.isEmpty() )
                    {
                        System.out.println( "l == null || l.isEmpty" );
                    }
                else
                    {
                        for ( int i = 0; i < l.size(); i++ )
                            {
							    System.out.println( l.get( i ) );
                            }
                    }



                System.out.println();
            	System.out.println();
                System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando teste de pesquisa no banco de dados com um objeto <Case> exemplo:" );
                System.out.println();

                // A new QueryExample with a fresh blank Case is used for findOne rather than the
                // one passed to find above.
                q =  new QueryExample();
                q.setExample( new Case() );

                start = new SimpleDate();

                o = dao.findOne( q );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );
                System.out.println( "found = " + o );



                System.out.println();
            	System.out.println();
            	System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando teste de pesquisa [pen.fine > 0.4] no banco de dados:"  );
                System.out.println();

                // This first instance is built only to print its query, and the find below uses a
                // second instance set up the same way. The example's fine of 0.4 together with gt
                // on fine gives the condition labelled fine > 0.4; by that label p1 (0.5) and p3
                // (1.0) qualify and p2 (0.4) does not.
                q =  new QueryExample();
                q.setExample( new Pen( 0.4, null ) );
                q.gt( "fine" );

                System.out.println( "query = " + q.build() );

                q =  new QueryExample();
                q.setExample( new Pen( 0.4, null ) );
                q.gt( "fine" );

                start = new SimpleDate();

                l = dao.find( q );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );

                if ( l == null || l.isEmpty() )
                    {
                        System.out.println( "l == null || l.isEmpty" );
                    }
                else
                    {
                        for ( int i = 0; i < l.size(); i++ )
                            {
							    System.out.println( l.get( i ) );
                            }
                    }



                System.out.println();
            	System.out.println();
            	System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando teste de atualização com consulta [pen.fine == 0.4] no banco de dados:" );
                System.out.println();

                // With no operator call, the example labelled fine == 0.4 targets p2's value;
                // color is left null in the example.
                q =  new QueryExample();

                Pen c = new Pen( 0.4, null );
                q.setExample( c );

                System.out.println( "query = " + q.build() );

                // np holds the new values. The query two steps below looks for fine 0.75 together
                // with BLUE, p2's original color, so it relies on this update having run first.
                Pen np = new Pen( 0.75, null );

                System.out.println( "update = " + np );

                start = new SimpleDate();

                boolean updateOK = dao.update( q, np );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );
                System.out.println( "UpdateOK = " + updateOK );



                System.out.println();
            	System.out.println();
            	System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando teste de consulta [pen.fine == 0.75 && pen.color = Color.BLUE] no banco de dados:" );
                System.out.println();

                q =  new QueryExample();
                np = new Pen( 0.75, Color.BLUE );
                q.setExample( np );

                System.out.println( "query = " + q.build() );

                start = new SimpleDate();

                // findOne's result is assigned straight to a Pen variable, reusing np.
                np = dao.findOne( q );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );
                System.out.println( "found = " + np );



                System.out.println();
            	System.out.println();
            	System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando teste de pesquisa [pen.fine > 0.4] no banco de dados:"  );
                System.out.println();

                // Same fine > 0.4 query as before the update, repeated so the two listings can be
                // compared.
                q =  new QueryExample();
                q.setExample( new Pen( 0.4, null ) );
                q.gt( "fine" );

                start = new SimpleDate();

                l = dao.find( q );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );

                if ( l == null || l.isEmpty() )
                    {
                        System.out.println( "l == null || l.isEmpty" );
                    }
                else
                    {
                        for ( int i = 0; i < l.size(); i++ )
                            {
							    System.out.println( l.get( i ) );
                            }
                    }



                System.out.println();
            	System.out.println();
            	System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando teste de consulta por objeto aninhado [pen.color == Color.BLUE]:"  );
                System.out.println();

                // Example with fine 0 and color BLUE, labelled as a match on color alone; as
                // above, the query is printed from one instance and run from a fresh identical
                // one.
                q = new QueryExample();
                q.setExample( new Pen( 0, Color.BLUE ) );

                System.out.println( "query = " + q.build() );
                System.out.println();

                q = new QueryExample();
                q.setExample( new Pen( 0, Color.BLUE ) );

                start = new SimpleDate();

                l = dao.find( q );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );

                if ( l == null || l.isEmpty() )
                    {
                        System.out.println( "l == null || l.isEmpty" );
                    }
                else
                    {
                        for ( int i = 0; i < l.size(); i++ )
                            {
							    System.out.println( l.get( i ) );
                            }
                    }





                System.out.println();
            	System.out.println();
            	System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando teste de consulta com QueryBuilder [pen.fine <between> (0.3, 0.75)]:"  );
                System.out.println();

                // byClass restricts the query to Pen, field selects fine, and betweenEquals sets
                // the range 0.3 to 0.75; of the inserted values, p1 (0.5) lies inside and p3 (1.0)
                // outside.
                QueryBuilder qb = new QueryBuilder();
                qb.byClass( Pen.class ).field( "fine" ).betweenEquals( 0.3, 0.75 );

                System.out.println( "query = " + qb.build() );
            	System.out.println();

                start = new SimpleDate();

                l = dao.find( qb );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );

                if ( l == null || l.isEmpty() )
                    {
                        System.out.println( "l == null || l.isEmpty" );
                    }
                else
                    {
                        for ( int i = 0; i < l.size(); i++ )
                            {
							    System.out.println( l.get( i ) );
                            }
                    }



                System.out.println();
            	System.out.println();
                System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando teste de consulta com QueryBuilder [pen.fine == 0.5 OR pen.fine == 0.75]:"  );
                System.out.println();

                qb = new QueryBuilder();
                // or() joins the two equal() conditions on the same field, giving the fine == 0.5
                // OR fine == 0.75 of the label.
                qb.byClass( Pen.class ).field( "fine" ).equal( 0.5 ).or().equal( 0.75 );

                System.out.println( "query = " + qb.build() );
            	System.out.println();

                start = new SimpleDate();

                l = dao.find( qb );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );

                if ( l == null || l.isEmpty() )
                    {
                        System.out.println( "l == null || l.isEmpty" );
                    }
                else
                    {
                        for ( int i = 0; i < l.size(); i++ )
                            {
							    System.out.println( l.get( i ) );
                            }
                    }



                System.out.println();
            	System.out.println();
                System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando teste de consulta com QueryBuilder [pen.color == Color.BLACK]:"  );
                System.out.println();

                qb = new QueryBuilder();
                qb.byClass( Pen.class ).field( "color" ).equal( Color.BLACK );

                System.out.println( "query = " + qb.build() );
                // Prints the document a Color converts to on its own, for comparison with the
                // color part of the query just printed, since the earlier step's heading treats
                // color as a nested object.
                System.out.println( "color = " + new ObjectConverter().convert( Color.BLACK ) );
            	System.out.println();

                start = new SimpleDate();

                l = dao.find( qb );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );

                if ( l == null || l.isEmpty() )
                    {
                        System.out.println( "l == null || l.isEmpty" );
                    }
                else
                    {
                        for ( int i = 0; i < l.size(); i++ )
                            {
							    System.out.println( l.get( i ) );
                            }
                    }



                System.out.println();
            	System.out.println();
                System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando delete cascade [pen.color = Color.BLACK]: "  );
                System.out.println();

                // Rebuilt from scratch with the same condition rather than reusing qb from the
                // find above.
                qb = new QueryBuilder();
                qb.byClass( Pen.class ).field( "color" ).equal( Color.BLACK );

                System.out.println( "query = " + qb.build() );
                System.out.println();

                start = new SimpleDate();

                // The second argument is the cascade flag named in the heading; the result is only
                // tested for null, and that test is printed as deleteOK.
                Object res = dao.delete( qb, true );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );
                System.out.println( "deleteOK = " + ( res != null ) );


                System.out.println();
            	System.out.println();
                System.out.println( "/*************************************************/" );
                System.out.println();
            	System.out.println( "Executando consulta com QueryBuilder [Pen.class]: "  );
                System.out.println();

                // Class-only query listing the pens still stored, showing what the delete left
                // behind.
                qb = new QueryBuilder();
                qb.byClass( Pen.class );

                System.out.println( "query = " + qb.build() );
                System.out.println();

                start = new SimpleDate();

                l = dao.find( qb );

                end = new SimpleDate();
                System.out.println( "start = " + start.format( "HH:mm:ss.SSS" ) );
                System.out.println( "end = " + end.format( "HH:mm:ss.SSS" ) );
                System.out.println( "diff = " + new DateDiff( start, end ) );

                if ( l == null || l.isEmpty() )
                    {
                        System.out.println( "l == null || l.isEmpty" );
                    }
                else
                    {
                        for ( int i = 0; i < l.size(); i++ )
                            {
				    System.out.println( l.get( i ) );
                            }
                    }

                System.out.println();
                // Called only after the last query, as every step above shares this dao.
                dao.closeResources();
            }

        /**
         * Smaller, untimed scenario under the name case. It converts p2 both ways, saves a
         * three-pen Case, then runs example queries using between, update, a blank-Pen listing,
         * findOne on a blank Case, and gte. The single QueryExample qe is reused: clear() runs
         * before each new setExample, and clear, setExample and gte are chainable, as the calls
         * below show.
         */
        public static void test8()
            {
                GenericDAO odao = new GenericDAO( "case" );

                Case cs = new Case( 3 );
                Pen p1 = null, p2 = null, p3 = null;

                { // Add pens
                    p1 = new Pen( 0.5, Color.BLACK );
                    p2 = new Pen( 0.4, Color.BLUE );
                    p3 = new Pen( 1.0, Color.RED );
                    cs.addPen( p1 ); cs.addPen( p2 ); cs.addPen( p3 );
                }

                System.out.println( p2 );
                // Single-pen round trip printed at each stage: the Pen, its document, and the
                // object rebuilt from it.
                DBObject d = new ObjectConverter().convert( p2 );
                System.out.println( d );
                System.out.println( new DBObjectConverter().convert( d ) );

                System.out.println( cs );
                odao.save( cs );

                QueryExample qe = new QueryExample();
                qe.setExample( new Pen( 0.3, null ) );
                // Per the printed label 0.6 > fine > 0.3, the upper bound 0.6 comes from the
                // argument and the lower 0.3 from the example, with false matching the strict
                // comparisons; of the inserted values only p1 (0.5) lies in that range.
                qe.between( "fine", 0.6, false );
                System.out.println( "* Listing 0.6 > Pen.fine > 0.3" );
                List l = odao.find( qe );

                for( Object o : l ) System.out.println( o );

                System.out.println( "-----------------------" );
                qe.clear().setExample( new Pen( 0.5, null ) );
                // Example 0.5 matches p1's value; the replacement carries 0.7 and GREEN.
                odao.update( qe, new Pen( 0.7, Color.GREEN ) );

                qe.clear().setExample( new Pen() );
                System.out.println( "* Listing all Pen" );
                l = odao.find( qe );
                for( Object o : l ) System.out.println( o );
                System.out.println( "-- -- -- -- -- -- -- -- --" );

                qe.clear().setExample( new Case() );
                System.out.println( "* Listing one Case by class" );
                Object b = odao.findOne( qe );
                System.out.println( b );
                System.out.println( "-- -- -- -- -- -- -- -- --" );

                // Per the label fine >= 0.4, gte makes the example's 0.4 an inclusive lower bound,
                // so p2 (0.4) qualifies along with p3 (1.0).
                qe.clear().setExample( new Pen( 0.4, null ) ).gte( "fine" );
                System.out.println( "* Listing Pen.fine >= 0.4" );
                l = odao.find( qe );
                for( Object o : l ) System.out.println( o );
            }

        /**
         * Prints queries built from examples without touching the database: an IntBean example,
         * then a between on i, then a hand-nested query made by putting that between result under
         * key b of an A-example query, and finally or/and conditions on i.
         */
        public static void test7()
            {
                QueryExample qe = new QueryExample();
                IntBean b = new IntBean( 7 );
                System.out.println( b );
                qe.setExample( b );
                System.out.println( qe.build() );

                // dbb keeps this built query so it can be inserted into another document below;
                // build() is then called again just for printing.
                qe.between( "i", 20, true );
                DBObject dbb = qe.build();
                System.out.println( qe.build() );

                class A
                    {
                        Date d;
                        IntBean b;

                        A() {}

                        A( Date d, int i )
                            {
                                this.d = d;

                                // -1 stands for no IntBean, so A(null, -1) has both fields null.
                                if ( i == -1 ) b = null;
                                else b = new IntBean(i);
                            }

                        @Override
                        public String toString()
                            {
                                return "(A: d = " + d + ", b = " + b +")";
                            }
                    }

                A a = new A( null, -1 );
                qe.setExample( a );
                DBObject dba = qe.build();
                // Inserts the earlier IntBean range query as the value of key b, nesting it inside
                // the query built from A.
                dba.put( "b", dbb );
                System.out.println( dba );

                qe.setExample( b );
                // or and and each pair field i with a value, 10 and 12 here; the printed result
                // shows how they combine with the example's 7.
                qe.or( "i", 10 );
                qe.and( "i", 12 );
                System.out.println( qe.build() );
            }

        /**
         * Round-trips one object and prints it, its document and the object rebuilt from that
         * document for comparison. The object holds every primitive type with its wrapper, a
         * String, a Class, an AWT Color and Font, and ArrayBean in three forms: a list, an array
         * and a single field.
         */
        public static void test6()
            {
                class A
                    {
                        int i; Integer I;
                        long  l; Long  L;
                        float f; Float F;
                        char  c; Character C;
                        boolean b; Boolean B;
                        double d; Double D;
                        short t; Short T;
                        byte  y; Byte  Y;

                        String s;

                        Class  cls;
                        Color  cl;
                        Font   fn;

                        List< ArrayBean > lb;
                        ArrayBean[] bs;

                        ArrayBean b1;

                        /**
                         * Fills every field with a non-default value, so a field lost in
                         * conversion shows up as 0, false or null in the rebuilt output. bs[0],
                         * the only element of lb and b1 are the same ArrayBean instance.
                         */
                        void create()
                            {
                                i = -9; I = 999;
                                l = 444L; L = 1L;
                                f = 0.01f; F = 9.009f;
                                c = 'x'; C = '|';
                                b = true; B = false;
                                d = 5000.0005; D = -90000.00009;
                                t = 1; T = -1;
                                // 0x75 is 117; (byte)(256-99) narrows 157 to a signed byte, giving
                                // -99, so Y is negative.
                                y = 0x75; Y = (byte)(256-99);

                                s = "string";

                                cls = Field.class;
                                cl = Color.CYAN;
                                fn = new Font( "Arial", Font.BOLD, 12 );

                                lb = new ArrayList<>( 1 );
                                bs = new ArrayBean[1];

                                ArrayBean bo = new ArrayBean();
                                bo.cs = new char[1];
                                bo.cs[0] = 'b';

                                bo.fs = new float[1];
                                bo.fs[0] = F;

                                bo.lc = new LinkedList<>();
                                bo.lc.add( C );

                                bo.li = new ArrayList<>();
                                bo.li.add( I );

                                bo.ls = new LinkedList<>();
                                bo.ls.add( s );

                                bo.ss = new short[1];
                                bo.ss[0] = t;

                                bs[0] = bo;

                                lb.add( bo );

                                b1 = bo;
                            }

                        @Override
                        public String toString()
                            {
                                // lb is dereferenced here, so toString needs create() to have run,
                                // or lb to be set some other way, before it is called.
                                return "A {\n  i: " + i + "\n" + "  I: " + I + "\n"
                                + "  l: " + l + "\n" + "  L: " + L + "\n"
                                + "  f: " + f + "\n" + "  F: " + F + "\n"
                                + "  c: " + c + "\n" + "  C: " + C + "\n"
                                + "  b: " + b + "\n" + "  B: " + B + "\n"
                                + "  d: " + d + "\n" + "  D: " + D + "\n"
                                + "  t: " + t + "\n" + "  T: " + T + "\n"
                                + "  y: " + y + "\n" + "  Y: " + Y + "\n"
                                + "  s: " + s + "\n" + "cls: " + cls + "\n"
                                + " cl: " + cl + "\n" + " fn: " + fn + "\n"
                                + " b1: " + b1 + "\n" + " lb: " + Arrays.toString( lb.toArray() )
                                + "\n" + " bs: " + Arrays.toString( bs ) + "\n}";
                            }
                    }

                A a = new A();
                a.create();
                System.out.println( a );
                DBObject md = new ObjectConverter().convert( a );
                System.out.println( md );
                System.out.println(new DBObjectConverter().convert( md ));
            }

        /**
         * Prints what Utils.isArray and Utils.isPrimitiveArray report for a byte array held in an
         * Object variable.
         */
        public static void test5()
            {
                Object o = new byte[1];

                System.out.println( "Object o = new byte[1];" );
                System.out.println( "Utils.isArray(o): " + Utils.isArray(o) );
                System.out.println( "Utils.isPrimitiveArray(o): " + Utils.isPrimitiveArray(o) );
            }

        /**
         * Converts a Class object directly, printing Object.class and the document the converter
         * makes of it.
         */
        public static void test4()
            {
                Class c = Object.class;

                System.out.println( c );
                System.out.println( new ObjectConverter().convert( c ) );
            }

        /**
         * Model of a single brick with a random id; Parede fills its array with clones of one
         * Tijolo.
         */
        static class Tijolo
            {
                double peso;
                int furos;
                /**
                 * nextInt(256) yields 0 to 255, so id is a char in that range, for example 65
                 * becoming 'A'; the initializer runs for every constructor, including when reached
                 * through this().
                 */
                char id = (char)new Random().nextInt( 256 );
                Color cor;

                Tijolo() {}

                Tijolo( int f, double p, Color c )
                    {
                        this();
                        this.peso = p;
                        this.furos = f;
                        this.cor = c;
                    }

                @Override
                public String toString()
                    {
                        return "(Tijolo: id = " + id + ", furos = " + furos + ", peso = " + peso + " kg, cor = " + cor + ")";
                    }

                @Override
                public Tijolo clone()
                    {
                        return new Tijolo( this.furos, this.peso, this.cor );
                    }
            }

        /**
         * Holds an array of bricks; size equals tijolos.length when built by the int constructor,
         * and PADRAO, with 6 furos, peso 2.2 and RED, is the fallback brick.
         */
        static class Parede
            {
                public static final Tijolo PADRAO = new Tijolo( 6, 2.2, Color.RED );

                Tijolo[] tijolos;
                Integer size;

                Parede() {}

                Parede( int s, Tijolo t )
                    {
                        // A null brick and sizes below 1 are replaced, so Parede(0, null) gives
                        // one clone of PADRAO.
                        if ( t == null ) t = PADRAO;
                        if ( s < 1 ) s = 1;

                        this.size = s;
                        tijolos = new Tijolo[ s ];

                        for ( int i = 0; i < s; i++ )
                            {
                                // Each slot gets its own clone, so no slot shares identity with t
                                // or with another slot, and each has a fresh random id.
                                tijolos[i] = t.clone();
                            }
                    }

                @Override
                public String toString()
                    {
                        // The first brick is shown separately, or null when the array is missing
                        // or empty, as after the no-arg constructor.
                        return "(Parede: size = " + size + ", tijolo = " + ( ( tijolos != null && tijolos.length > 0 ) ? tijolos[0] : null ) + ")\n" + ( Arrays.toString( tijolos ) );
                    }
            }

        /**
         * Converts a three-brick Parede to a document and back, printing each stage; the cast
         * needs the rebuilt value to be a Parede.
         */
        public static void test3()
            {
                Parede p = new Parede( 3, null );
                System.out.println( p );
                ObjectConverter oc = new ObjectConverter();
                System.out.println( "--- oc.convert(p) ---" );
                DBObject dbo = oc.convert( p );
                System.out.println( dbo );

                DBObjectConverter dc = new DBObjectConverter();
                System.out.println( "--- dc.convert(dbo) ---" );
                p = ( Parede )dc.convert( dbo );
                System.out.println( p );
            }

        /**
         * Shows that Collections.checkedList checks only elements added through the wrapper. The
         * four mixed elements already present print normally, while the final add of a String
         * throws ClassCastException, since the wrapper's type is Integer.
         */
        public static void test2()
            {
                List l = new LinkedList();

                l.add( 1500 );
                l.add( "1500" );
                l.add( 'b' );
                l.add( 1500.0015 );

                l = Collections.checkedList( l, Integer.class );
                for ( int i = 0; i < l.size(); i++ )
                    {
                        System.out.println( l.get( i ) );
                    }
                l.add( "12" );
            }

        /**
         * Sets the fields of a local stack class through Reflector instead of its add method,
         * prints the Reflector's getError value, then calls poll and pop.
         */
        public static void test1()
            {
                LinkedList< String > ls = new LinkedList<>();
                ls.add( "1500" );

                // idx holds the index of the last element: add appends then increments, pop
                // removes at idx then decrements, and poll reads at idx without removing. Because
                // idx starts at -1, poll or pop on an empty A asks the list for index -1 and gets
                // an IndexOutOfBoundsException.
                class A
                    {
                        List< Character > list = new LinkedList<>();
                        int idx = -1;
                        void add( Character c )
                            {
                                list.add( c );
                                idx++;
                            }

                        Character pop()
                            {
                                return list.remove( idx-- );
                            }

                        Character poll()
                            {
                                return list.get( idx );
                            }
                    }

                A a = new A();

                Reflector ref = new Reflector();
                // These calls target list with ls, which has one element, and idx with 0, that
                // element's index, so poll and pop address it as if one add had run.
                ref.on( a ).field( "list" ).set( ls );
                ref.on( a ).field( "idx" ).set( 0 );
                System.out.println( ref.getError() );
                System.out.println( a.poll() );
                System.out.println( a.pop().getClass().getSimpleName() );
            }
    }
