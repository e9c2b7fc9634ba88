create table news_property
(
id int identity not null,
unit int null,
news_id int null,
propertyname varchar(255) null,
propertytype varchar(50) null,
varchar_ varchar(1000) null,
int_ int null,
decimal_ numeric(18,2) null,
datetime_ varchar(20) null,
text_ text null,
primary key (id)
)
