/**
 * Turns a numeric item code into an Item: getItem sets its code, stats and place, using getgifinx
 * for the place and getName for the label.
 */
public class STR
{
public static String getName(Item itm)
{
String t = "";
if(itm.code < 1)return t;
if(itm.code == 18)
{
 return("Спуститься");
 }
if(itm.code == 19)
{
 return("Подняться");
 }

// Code 5 reads items[4]; a positive uval prefixes the name, e.g. "+2 ".
t = items[itm.code - 1];
if(itm.uval > 0)t="+" + itm.uval + " "+t;
return t;
}
public static int getgifinx(int code)
{
int bound=-1;
int inx = -1;
// Codes below 3 index themselves; 18 gives 13 and 19 gives 14.
if(iteminx[0] > code)return code;
if(code>17)return 13 + (code - 18);

for(int i = 1; i < iteminx.length; i++)
 {
 bound = iteminx[i];
 // Code 5 passes bound 5 and stops at 7 (i=2), giving index 4.
 if(bound > code)
  {
  inx = 3 + (i - 1);
  break;
  }
 }
 return inx;
}
public static Item getItem(int code, Item itm)
{
 // Codes 0 and 1 return the argument untouched, possibly null.
 if(code < 2)return itm;
 if(itm == null)itm = new Item();

 if(code == 2)
  {
  itm.code=2;
  itm.place=3;
  itm.itemname = items[1];
  return(itm);
  }
 itm.code = code;
 if(code > 4 && code < 18)
  {
  // The itemval rows cover codes 5 to 17 in order.
  itm.wattr = itemval[code-5][0];
  itm.wval = itemval[code-5][1];
  }
switch(getgifinx(code))
  {
  case 4:itm.place = 1;break;
  case 3:itm.place = 4;break;
  // Indexes 5-10 give place 2, 11-12 give place 0; other indexes keep the existing place.
  default:if(getgifinx(code) > 4 && getgifinx(code) <= 10)itm.place = 2;
   else if(getgifinx(code) > 4  && getgifinx(code) <= 12)itm.place = 0;
   break;
  }

 itm.itemname = getName(itm);
return itm;
}



public static String mon[]={"Кажан","Муравей","Т.рыц","Муха",
		       "Паук","Змея","Привид","Горец","Рой","Зомби",
		       "Варан","В_вульф","Чувак","Грифон","Свин","Дух","Лич","Циклоп","Мутант","Дракон"};
public static String items[] = {"Золото","Зелье","Свит Брони","Свит оружия","Буцы","Ефрет","Дротик","МечЗмеи","Посоне","Шпага","Трезуб","МечВойн","Супермеч","Халат","Накидка","ЩитДуши","ДулаБП"};
public static byte itemval[][]={{3,1},{7,3},{1,3},{2,3},{3,4},{4,5},{3,6},{7,8},{10,10},
{0,1},{2,4},{5,8},{9,14}};

public static byte[]iteminx={3,5,7,8,10,11,12,13,14,16,18};

}
