create table oa_evection
(
id int identity not null,
guid varchar(50) null,
user_id int null,
type_ int null,
forwhat varchar(1000) null,
starttime varchar(20) null,
endtime varchar(20) null,
overtime varchar(20) null,
isover int null,
state int null,
leaderid int null,
comment_ varchar(1000) null,
primary key (id)
)
