-- One row per handling step (oa_mywork_process) and per group of its executor; id is the work's id
-- (the reports count works per executor and list them from oa_mywork by it). rq is the step's
-- commitdate, processdate its processdate, both as yyyy.MM.dd HH:mm:ss text as the reports compare them.
-- The flags are those of v_work_flow_group_user, taken from the step.
create view v_process_flow_group_user as
select p.workid as id , p.id as processid , p.flowid , f.name as flowname , f.needassess , w.unit ,
w.subject , w.content , w.searchkeys ,
left( replace( cast( p.commitdate as varchar ) , '-' , '.' ) , 19 ) as rq ,
left( replace( cast( p.processdate as varchar ) , '-' , '.' ) , 19 ) as processdate ,
p.executorid as userid , g.groupid , g.groupcode ,
case when p.state=1 and ifnull( p.ontime , 0 )<>2 and ifnull( p.needdays , 0 )<=ifnull( p.rateddays , 0 ) then 1 else 0 end as aqbj ,
case when p.state=1 and ifnull( p.ontime , 0 )<>2 and ifnull( p.needdays , 0 )>ifnull( p.rateddays , 0 ) then 1 else 0 end as yqbj ,
case when p.state=1 and p.ontime=2 then 1 else 0 end as gqbj ,
case when p.state=0 and ifnull( p.ontime , 0 )<>2 then 1 else 0 end as zqwj ,
case when p.state=0 and p.ontime=2 then 1 else 0 end as gqwj ,
case when p.state=-1 then 1 else 0 end as zz
from oa_mywork_process p
join oa_mywork w on ( p.workid=w.id )
join oa_flow f on ( p.flowid=f.id )
left join oa_group_user g on ( g.userid=p.executorid and g.isgroup=0 )
