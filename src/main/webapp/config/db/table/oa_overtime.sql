create table oa_overtime
(
id int identity not null,
guid varchar(50) null,
user_id int null,
forwhat varchar(1000) null,
starttime varchar(20) null,
endtime datetime null,
ontime varchar(20) null,
offtime varchar(20) null,
isover int null,
state int null,
leaderid int null,
primary key (id)
)
